/*
 * Stores each policy rule condition as one repository row whose payload is JSON, converted with
 * Jackson to and from the data class a subclass names. Subclasses supply dataClass() and a
 * condition type. save writes the type value next to the payload so that deleteAll() can remove
 * every row of that type. The load, save and delete methods are final, so a subclass changes only
 * its data class and type, not the storage.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.web.entity.master.PolicyRuleConditionDetailsEntity;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;
import msh.zr.web.views.policyrules.conditions.PolicyRuleConditionHandler;

@RequiredArgsConstructor
public abstract class JsonPayloadConditionHandler<T extends PolicyRuleConditionData>
        implements PolicyRuleConditionHandler {

    protected final PolicyRuleConditionDetailsRepository repository;
    protected final ObjectMapper objectMapper;

    protected abstract Class<T> dataClass();

    @Override
    public final PolicyRuleConditionData load(final String conditionId) {
        // Returns null when no row has this id. A payload that cannot be parsed into dataClass()
        // throws through @SneakyThrows rather than yielding null.
        return repository.findById(conditionId)
                .map(e -> deserialize(e.getPayload()))
                .orElse(null);
    }

    @Override
    public final void save(final String conditionId, final PolicyRuleConditionData data) {
        repository.save(new PolicyRuleConditionDetailsEntity(
                conditionId,
                conditionType().getValue(),
                serialize(data)));
    }

    @Override
    public final void deleteAll(final Collection<String> conditionIds) {
        // An empty collection returns here without calling the repository.
        if (conditionIds.isEmpty()) {
            return;
        }

        repository.deleteAllByConditionIdIn(conditionIds);
    }

    @Override
    public final void deleteAll() {
        repository.deleteAllByType(conditionType().getValue());
    }

    @SneakyThrows
    private T deserialize(final String payload) {
        return objectMapper.readValue(payload, dataClass());
    }

    @SneakyThrows
    private String serialize(final PolicyRuleConditionData data) {
        return objectMapper.writeValueAsString(data);
    }
}
