/*
 * Persists signature rules with their conditions, their exceptions (condition rows flagged as
 * exceptions) and their schedule entries, each kept in sortOrder order. Adding or updating a rule
 * writes the rule row, then replaces every child list wholesale by deleting the old rows and
 * reinserting the new ones, using the list index as sort order. The type-specific data of a
 * condition is not stored in the condition row: the handlers from conditionRegistry save, load and
 * delete it, keyed by condition id. Removal clears condition data and child rows before the rule
 * row, and private converters map entities to items, filling defaults for null values.
 */
package msh.zr.web.service;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

import msh.app.lib.TemplatePositionType;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.entity.master.SignatureRuleConditionEntity;
import msh.zr.web.entity.master.SignatureRuleEntity;
import msh.zr.web.entity.master.SignatureRuleScheduleEntryEntity;
import msh.zr.web.repository.master.SignatureRuleConditionRepository;
import msh.zr.web.repository.master.SignatureRuleRepository;
import msh.zr.web.repository.master.SignatureRuleScheduleEntryRepository;
import msh.zr.web.views.policyrules.ConditionMatchMode;
import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;
import msh.zr.web.views.signaturerules.SignaturePosition;
import msh.zr.web.views.signaturerules.SignatureRuleItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * CRUD / ordering for signature rules, their conditions, exceptions and schedule entries.
 * Condition details are handled through {@link PolicyRuleConditionRegistry}.
 */
@Service
@AllArgsConstructor
public class SignatureRulesService {

    private final SignatureRuleRepository ruleRepository;
    private final SignatureRuleConditionRepository conditionRepository;
    private final SignatureRuleScheduleEntryRepository scheduleEntryRepository;
    /**
     * Supplies one handler per condition type; removal also iterates all handlers through all().
     */
    private final PolicyRuleConditionRegistry conditionRegistry;

    /**
     * Rules come back in ascending sortOrder, the order that addRule and saveRulesOrder assign.
     */
    public List<SignatureRuleItem> getRules() {
        return ruleRepository.findAllByOrderBySortOrderAsc().stream()
                .map(this::toRuleItem)
                .collect(Collectors.toList());
    }

    public Optional<SignatureRuleItem> getRule(String id) {
        return ruleRepository.findById(id).map(this::toRuleItem);
    }

    @Transactional
    public void addRule(SignatureRuleItem item, List<PolicyRuleConditionItem> conditions, List<PolicyRuleConditionItem> exceptions, List<PolicyRuleScheduleEntryItem> scheduleEntries) {
        // A new rule goes after the highest existing sortOrder, and gaps are not filled: orders 0,
        // 1, 4 give 5, and an empty table gives -1 + 1 = 0.
        int nextOrder = ruleRepository.findAll().stream()
                .mapToInt(SignatureRuleEntity::getSortOrder)
                .max()
                .orElse(-1) + 1;
        ruleRepository.save(toRuleEntity(item, nextOrder));
        // Children go through the same replace path as updates, so any earlier rows carrying this
        // rule id are deleted before the new ones are inserted.
        replaceConditions(item.getId(), conditions, false);
        replaceConditions(item.getId(), exceptions, true);
        replaceScheduleEntries(item.getId(), scheduleEntries);
    }

    @Transactional
    public void updateRule(SignatureRuleItem item, List<PolicyRuleConditionItem> conditions, List<PolicyRuleConditionItem> exceptions, List<PolicyRuleScheduleEntryItem> scheduleEntries) {
        // When no rule has this id, no rule row changes, but the child replacement below still
        // runs for the id.
        ruleRepository.findById(item.getId()).ifPresent(e -> {
            e.setName(item.getName());
            e.setActive(item.isActive());
            e.setDescription(item.getDescription());
            e.setTemplateId(item.getTemplateId());
            // A null match mode is stored as the value of ALL_MET, the same default that
            // toRuleEntity uses.
            e.setConditionMatchMode(matchModeValue(item.getConditionMatchMode()));
            e.setExceptionMatchMode(matchModeValue(item.getExceptionMatchMode()));
            e.setAlwaysOn(item.isAlwaysOn());
            e.setTimeZone(item.getTimeZone());
            // A null position becomes SignaturePosition.regex(), and its type is stored by enum
            // name.
            SignaturePosition position = positionOrDefault(item.getPosition());
            e.setPositionType(positionTypeValue(position.type()));
            e.setPositionValue(position.value());
            ruleRepository.save(e);
        });
        replaceConditions(item.getId(), conditions, false);
        replaceConditions(item.getId(), exceptions, true);
        replaceScheduleEntries(item.getId(), scheduleEntries);
    }

    @Transactional
    public void removeRule(String id) {
        // Conditions are removed through removeConditions, because their ids must be read from the
        // rows so the registry handlers can delete the matching data before the rows disappear.
        removeConditions(id, false);
        removeConditions(id, true);
        scheduleEntryRepository.deleteAllByRuleId(id);
        ruleRepository.deleteById(id);
    }

    @Transactional
    public void removeAllRules() {
        // Each rule's conditions, exceptions and schedule entries are cleared one rule at a time
        // before the bulk delete of the rule rows.
        ruleRepository.findAll().forEach(r -> {
            removeConditions(r.getId(), false);
            removeConditions(r.getId(), true);
            scheduleEntryRepository.deleteAllByRuleId(r.getId());
        });
        ruleRepository.deleteAll();
    }

    @Transactional
    public void updateRuleActive(String id, boolean active) {
        ruleRepository.findById(id).ifPresent(e -> {
            e.setActive(active);
            ruleRepository.save(e);
        });
    }

    @Transactional
    public void setAllRulesActive(boolean active) {
        ruleRepository.findAll().forEach(e -> {
            e.setActive(active);
            ruleRepository.save(e);
        });
    }

    @Transactional
    public void saveRulesOrder(List<SignatureRuleItem> ordered) {
        // The list position becomes the sort order, so [c, a] sets c to 0 and a to 1; ids that are
        // not found are skipped, and rules missing from the list keep their old order.
        IntStream.range(0, ordered.size()).forEach(i ->
                ruleRepository.findById(ordered.get(i).getId()).ifPresent(e -> {
                    e.setSortOrder(i);
                    ruleRepository.save(e);
                }));
    }

    public List<PolicyRuleConditionItem> getConditions(String ruleId) {
        return getConditions(ruleId, false);
    }

    public List<PolicyRuleConditionItem> getExceptions(String ruleId) {
        return getConditions(ruleId, true);
    }

    public List<PolicyRuleConditionItem> getConditions(String ruleId, boolean exception) {
        return conditionRepository.findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
                .map(this::toConditionItem)
                .collect(Collectors.toList());
    }

    @Transactional
    public void replaceConditions(String ruleId, List<PolicyRuleConditionItem> conditions, boolean exception) {
        // The old rows and their type data are removed first, so a null or empty list leaves the
        // rule with no conditions of this kind.
        removeConditions(ruleId, exception);
        if (Objects.isNull(conditions) || conditions.isEmpty()) {
            return;
        }
        // The index is the sort order: [x, y] stores x at 0 and y at 1, with the exception flag
        // taken from the caller.
        IntStream.range(0, conditions.size()).forEach(i -> {
            PolicyRuleConditionItem item = conditions.get(i);
            conditionRepository.save(toConditionEntity(ruleId, item, i, exception));
            // The data is saved after the condition row, keyed by the condition's own id.
            saveConditionDetails(item);
        });
    }

    /**
     * Persists the condition's details through the handler registered for its type.
     */
    @SuppressWarnings("unchecked")
    private void saveConditionDetails(PolicyRuleConditionItem item) {
        // No data means only the condition row is kept; a type with no registered handler is
        // skipped the same way.
        if (Objects.isNull(item.getData())) {
            return;
        }
        conditionRegistry.get(item.getConditionType()).ifPresent(h -> h.save(item.getId(), item.getData()));
    }

    private void removeConditions(String ruleId, boolean exception) {
        // The ids are collected before the rows are deleted, since the handlers are reached by
        // condition id and not by rule id.
        List<String> conditionIds = conditionRepository
                .findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
                .map(SignatureRuleConditionEntity::getId)
                .toList();
        if (!conditionIds.isEmpty()) {
            // Every registered handler is asked to delete, because the stored condition type is
            // not consulted here.
            conditionRegistry.all().forEach(h -> h.deleteAll(conditionIds));
        }
        conditionRepository.deleteAllByRuleIdAndException(ruleId, exception);
    }

    public List<PolicyRuleScheduleEntryItem> getScheduleEntries(String ruleId) {
        return scheduleEntryRepository.findAllByRuleIdOrderBySortOrderAsc(ruleId).stream()
                .map(this::toScheduleEntryItem)
                .collect(Collectors.toList());
    }

    @Transactional
    public void replaceScheduleEntries(String ruleId, List<PolicyRuleScheduleEntryItem> entries) {
        // Uses the same delete-then-insert pattern as replaceConditions, and the index becomes
        // each entry's sort order.
        scheduleEntryRepository.deleteAllByRuleId(ruleId);
        if (Objects.isNull(entries) || entries.isEmpty()) {
            return;
        }
        IntStream.range(0, entries.size()).forEach(i ->
                scheduleEntryRepository.save(toScheduleEntryEntity(ruleId, entries.get(i), i)));
    }

    private String matchModeValue(ConditionMatchMode mode) {
        return Objects.isNull(mode) ? ConditionMatchMode.ALL_MET.getValue() : mode.getValue();
    }

    private String positionTypeValue(TemplatePositionType type) {
        return Objects.isNull(type) ? TemplatePositionType.REGEX.name() : type.name();
    }

    /**
     * A null or unrecognised stored name falls back to REGEX instead of throwing, so a bad value
     * still yields a readable rule.
     */
    private TemplatePositionType parsePositionType(String value) {
        try {
            return Objects.isNull(value) ? TemplatePositionType.REGEX : TemplatePositionType.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return TemplatePositionType.REGEX;
        }
    }

    private SignaturePosition positionOrDefault(SignaturePosition position) {
        return Objects.isNull(position) ? SignaturePosition.regex() : position;
    }

    private SignatureRuleItem toRuleItem(SignatureRuleEntity e) {
        // Stored match-mode strings are turned back into enums through
        // ConditionMatchMode.fromValue, and the position is rebuilt from its stored type name and
        // value.
        return new SignatureRuleItem(e.getId(), e.isActive(), e.getName(), e.getDescription(), e.getTemplateId(),
                ConditionMatchMode.fromValue(e.getConditionMatchMode()),
                ConditionMatchMode.fromValue(e.getExceptionMatchMode()),
                e.isAlwaysOn(),
                e.getTimeZone(),
                new SignaturePosition(parsePositionType(e.getPositionType()), e.getPositionValue()));
    }

    private SignatureRuleEntity toRuleEntity(SignatureRuleItem item, int sortOrder) {
        return new SignatureRuleEntity(
                item.getId(),
                item.isActive(),
                item.getName(),
                item.getDescription(),
                sortOrder,
                item.getTemplateId(),
                matchModeValue(item.getConditionMatchMode()),
                matchModeValue(item.getExceptionMatchMode()),
                item.isAlwaysOn(),
                item.getTimeZone(),
                positionTypeValue(positionOrDefault(item.getPosition()).type()),
                positionOrDefault(item.getPosition()).value());
    }

    private PolicyRuleConditionItem toConditionItem(SignatureRuleConditionEntity e) {
        PolicyRuleConditionType type = PolicyRuleConditionType.fromValue(e.getConditionType());
        // The data is null when no handler is registered for the type, and the item is still
        // returned.
        PolicyRuleConditionData data = loadConditionData(type, e.getId());
        return new PolicyRuleConditionItem(e.getId(), type, data);
    }

    @SuppressWarnings("unchecked")
    private PolicyRuleConditionData loadConditionData(PolicyRuleConditionType type, String conditionId) {
        // The handler's load result is returned as is; the unchecked suppression covers the raw
        // handler use.
        return conditionRegistry.get(type)
                .map(h -> h.load(conditionId))
                .orElse(null);
    }

    private SignatureRuleConditionEntity toConditionEntity(String ruleId, PolicyRuleConditionItem item, int sortOrder, boolean exception) {
        return new SignatureRuleConditionEntity(
                item.getId(),
                ruleId,
                Objects.isNull(item.getConditionType()) ? null : item.getConditionType().getValue(),
                sortOrder,
                exception);
    }

    private PolicyRuleScheduleEntryItem toScheduleEntryItem(SignatureRuleScheduleEntryEntity e) {
        // Dates and times are stored as ISO strings (LocalDate yyyy-MM-dd, LocalTime such as
        // 09:30) and parsed back, with null columns staying null.
        return new PolicyRuleScheduleEntryItem(
                e.getId(),
                Optional.ofNullable(e.getDateFrom()).map(LocalDate::parse).orElse(null),
                Optional.ofNullable(e.getDateTo()).map(LocalDate::parse).orElse(null),
                e.isAllDay(),
                Optional.ofNullable(e.getTimeFrom()).map(LocalTime::parse).orElse(null),
                Optional.ofNullable(e.getTimeTo()).map(LocalTime::parse).orElse(null),
                PolicyRuleScheduleEntryItem.parsePattern(e.getPattern()),
                PolicyRuleScheduleEntryItem.parseWeekDays(e.getWeekDays()));
    }

    private SignatureRuleScheduleEntryEntity toScheduleEntryEntity(String ruleId, PolicyRuleScheduleEntryItem item, int sortOrder) {
        // The toString forms written here are the ones LocalDate.parse and LocalTime.parse read
        // back in toScheduleEntryItem.
        return new SignatureRuleScheduleEntryEntity(
                item.getId(),
                ruleId,
                sortOrder,
                Objects.isNull(item.getDateFrom()) ? null : item.getDateFrom().toString(),
                Objects.isNull(item.getDateTo()) ? null : item.getDateTo().toString(),
                item.isAllDay(),
                Objects.isNull(item.getTimeFrom()) ? null : item.getTimeFrom().toString(),
                Objects.isNull(item.getTimeTo()) ? null : item.getTimeTo().toString(),
                item.patternValue(),
                item.weekDaysValue());
    }
}
