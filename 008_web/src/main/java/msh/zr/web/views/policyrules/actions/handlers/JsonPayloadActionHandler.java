/*
 * Stores each action's data as one JSON string in a repository row keyed by the action id and
 * tagged with the subclass's action type value. load reads that string back as dataClass. save
 * writes a new entity built from the serialized data. The two deleteAll variants remove rows
 * either by id list or by the type tag.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.web.entity.master.PolicyRuleActionDetailsEntity;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;
import msh.zr.web.views.policyrules.actions.PolicyRuleActionHandler;

// JSON helper for the data-carrying action types. Subclasses supply the concrete action item class for Jackson
// and the data is persisted as a JSON payload.
@AllArgsConstructor
public abstract class JsonPayloadActionHandler<T extends PolicyRuleActionData> implements PolicyRuleActionHandler {

    protected final PolicyRuleActionDetailsRepository repository;
    protected final ObjectMapper objectMapper;

    protected abstract Class<T> dataClass();

    @Override
    public final PolicyRuleActionData load(String actionId) {
        // Returns null when no row exists for the id, not an empty item.
        return repository.findById(actionId)
                .map(e -> deserialize(e.getPayload()))
                .orElse(null);
    }

    @Override
    public final void save(String actionId, PolicyRuleActionData data) {
        // The type column is filled from actionType, so the type-wide deleteAll removes only rows
        // written by this same handler type.
        repository.save(new PolicyRuleActionDetailsEntity(actionId, actionType().getValue(), serialize(data)));
    }

    @Override
    public final void deleteAll(Collection<String> actionIds) {
        repository.deleteAllByActionIdIn(actionIds);
    }

    @Override
    public final void deleteAll() {
        repository.deleteAllByType(actionType().getValue());
    }

    /**
     * Jackson's checked exceptions are rethrown unchecked, so a malformed or mismatched payload
     * fails load for the caller.
     */
    @SneakyThrows
    private T deserialize(String payload) {
        return objectMapper.readValue(payload, dataClass());
    }

    @SneakyThrows
    private String serialize(PolicyRuleActionData data) {
        return objectMapper.writeValueAsString(data);
    }
}
