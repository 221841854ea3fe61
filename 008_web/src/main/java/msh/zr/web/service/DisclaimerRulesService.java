/*
 * Manages disclaimer rules and their child rows. Each rule owns two ordered condition lists, told
 * apart by an exception flag, and an ordered list of schedule entries. The data specific to each
 * condition type is kept by handlers looked up in the condition registry. Adding or updating a
 * rule replaces its children wholesale: replaceConditions and replaceScheduleEntries delete the
 * rule's rows and insert the given list, using each item's list index as its sort order. Reads map
 * entities back to view items, turning stored strings into enums, dates and times and fetching
 * condition data from the handlers. Write methods are transactional, so a runtime failure part way
 * rolls back the whole change.
 */
package msh.zr.web.service;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import msh.app.lib.DisclaimerPositionType;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.entity.master.DisclaimerRuleConditionEntity;
import msh.zr.web.entity.master.DisclaimerRuleEntity;
import msh.zr.web.entity.master.DisclaimerRuleScheduleEntryEntity;
import msh.zr.web.repository.master.DisclaimerRuleConditionRepository;
import msh.zr.web.repository.master.DisclaimerRuleRepository;
import msh.zr.web.repository.master.DisclaimerRuleScheduleEntryRepository;
import msh.zr.web.views.disclaimerrules.DisclaimerRuleItem;
import msh.zr.web.views.policyrules.ConditionMatchMode;
import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class DisclaimerRulesService {

	private final DisclaimerRuleRepository				ruleRepository;
	private final DisclaimerRuleConditionRepository		conditionRepository;
	private final DisclaimerRuleScheduleEntryRepository	scheduleEntryRepository;
	/**
	 * Gives, per condition type, an optional handler that saves, loads and deletes that type's
	 * data keyed by condition id; all() yields every handler for bulk deletion.
	 */
	private final PolicyRuleConditionRegistry			conditionRegistry;

	// ── Rules ─────────────────────────────────────────────────────────────────

	public List<DisclaimerRuleItem> getRules() {
		// Rules come back in ascending sort order, the same order that saveRulesOrder writes.
		return ruleRepository.findAllByOrderBySortOrderAsc().stream().map(this::toRuleItem).collect(Collectors.toList());
	}

	public Optional<DisclaimerRuleItem> getRule(String id) {
		return ruleRepository.findById(id).map(this::toRuleItem);
	}

	@Transactional
	public void addRule(DisclaimerRuleItem item,
	                    List<PolicyRuleConditionItem> conditions,
	                    List<PolicyRuleConditionItem> exceptions,
	                    List<PolicyRuleScheduleEntryItem> scheduleEntries) {
		// New rules go to the end, one past the highest sort order present; for example, existing
		// orders 0, 1 and 4 give 5, and with no rules max() is empty, so -1 + 1 gives 0.
		int nextOrder = ruleRepository.findAll().stream()
			.mapToInt(DisclaimerRuleEntity::getSortOrder).max().orElse(-1) + 1;
		// Children are stored under item.getId(), so the item needs its id set before this call.
		ruleRepository.save(toRuleEntity(item, nextOrder));
		replaceConditions(item.getId(), conditions, false);
		replaceConditions(item.getId(), exceptions, true);
		replaceScheduleEntries(item.getId(), scheduleEntries);
	}

	@Transactional
	public void updateRule(DisclaimerRuleItem item,
	                       List<PolicyRuleConditionItem> conditions,
	                       List<PolicyRuleConditionItem> exceptions,
	                       List<PolicyRuleScheduleEntryItem> scheduleEntries) {
		// Only an existing rule row is changed, and its sort order is not touched here.
		ruleRepository.findById(item.getId()).ifPresent(e -> {
			e.setName(item.getName());
			e.setActive(item.isActive());
			e.setDescription(item.getDescription());
			e.setTemplateId(item.getTemplateId());
			e.setPosition(positionValue(item.getPosition()));
			e.setConditionMatchMode(matchModeValue(item.getConditionMatchMode()));
			e.setExceptionMatchMode(matchModeValue(item.getExceptionMatchMode()));
			e.setAlwaysOn(item.isAlwaysOn());
			e.setTimeZone(item.getTimeZone());
			e.setNoDuplicatesEnabled(item.isNoDuplicatesEnabled());
			e.setNoDuplicatesSensitivity(item.getNoDuplicatesSensitivity());
			ruleRepository.save(e);
		});
		// Conditions and exceptions share one table, so each replace works only on the rows that
		// have its own exception flag.
		replaceConditions(item.getId(), conditions, false);
		replaceConditions(item.getId(), exceptions, true);
		replaceScheduleEntries(item.getId(), scheduleEntries);
	}

	@Transactional
	public void removeRule(String id) {
		// Condition detail data, condition rows and schedule entries are all cleared before the
		// rule row itself is deleted.
		removeConditions(id, false);
		removeConditions(id, true);
		scheduleEntryRepository.deleteAllByRuleId(id);
		ruleRepository.deleteById(id);
	}

	@Transactional
	public void removeAllRules() {
		// Children are cleared one rule at a time because the delete helpers work per rule id;
		// only then are all rule rows dropped at once.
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
		// Every rule is loaded and saved on its own, and nothing but the active flag changes.
		ruleRepository.findAll().forEach(e -> {
			e.setActive(active);
			ruleRepository.save(e);
		});
	}

	@Transactional
	public void saveRulesOrder(List<DisclaimerRuleItem> ordered) {
		// The position in the given list becomes the sort order, so items C, A, B get 0, 1 and 2;
		// ids with no stored rule are skipped, and their index goes unused.
		IntStream.range(0, ordered.size()).forEach(i ->
			ruleRepository.findById(ordered.get(i).getId()).ifPresent(e -> {
				e.setSortOrder(i);
				ruleRepository.save(e);
			}));
	}

	// ── Conditions ────────────────────────────────────────────────────────────

	public List<PolicyRuleConditionItem> getConditions(String ruleId) {
		return getConditions(ruleId, false);
	}

	public List<PolicyRuleConditionItem> getExceptions(String ruleId) {
		return getConditions(ruleId, true);
	}

	/**
	 * The exception flag picks the list: false reads the rule's conditions, true its exceptions,
	 * and each item gets its data from the handler for its type.
	 */
	public List<PolicyRuleConditionItem> getConditions(String ruleId, boolean exception) {
		return conditionRepository.findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
			.map(this::toConditionItem).collect(Collectors.toList());
	}

	@Transactional
	public void replaceConditions(String ruleId, List<PolicyRuleConditionItem> conditions, boolean exception) {
		// Old rows and their handler data are deleted first, so a null or empty list leaves the
		// rule with no entries of this kind.
		removeConditions(ruleId, exception);
		if (Objects.isNull(conditions) || conditions.isEmpty()) return;
		IntStream.range(0, conditions.size()).forEach(i -> {
			var item = conditions.get(i);
			// The list index is the sort order, so the caller's order is the order getConditions
			// returns later.
			conditionRepository.save(toConditionEntity(ruleId, item, i, exception));
			// Details are handed to the handler after the condition row is saved, under the same
			// condition id.
			saveConditionDetails(item);
		});
	}

	/** Routes the data payload of a condition item to its registered handler for persistence. */
	private void saveConditionDetails(PolicyRuleConditionItem item) {
		// A condition with no data, or whose type has no registered handler, stores only its row.
		if (Objects.isNull(item.getData())) return;
		conditionRegistry.get(item.getConditionType())
			.ifPresent(h -> h.save(item.getId(), item.getData()));
	}

	/**
	 * Lets every registered handler delete the detail rows of the conditions under {@code (ruleId, exception)}
	 * (if there are any) and then removes the condition rows themselves.
	 */
	private void removeConditions(String ruleId, boolean exception) {
		// Ids are read before the rows are deleted, because afterwards nothing would tell the
		// handlers which details belong to this rule.
		var conditionIds = conditionRepository.findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
			.map(DisclaimerRuleConditionEntity::getId)
			.toList();
		// Each handler gets the full id list whatever the condition types are, since the rows'
		// types are not checked here; an empty list skips the handlers entirely.
		if (!conditionIds.isEmpty()) conditionRegistry.all().forEach(h -> h.deleteAll(conditionIds));
		conditionRepository.deleteAllByRuleIdAndException(ruleId, exception);
	}

	// ── Schedule Entries ──────────────────────────────────────────────────────

	public List<PolicyRuleScheduleEntryItem> getScheduleEntries(String ruleId) {
		return scheduleEntryRepository.findAllByRuleIdOrderBySortOrderAsc(ruleId).stream()
			.map(this::toScheduleEntryItem).collect(Collectors.toList());
	}

	@Transactional
	public void replaceScheduleEntries(String ruleId, List<PolicyRuleScheduleEntryItem> entries) {
		// Uses the same delete-then-insert scheme as conditions, with the list index as sort
		// order; a null or empty list clears all entries.
		scheduleEntryRepository.deleteAllByRuleId(ruleId);
		if (Objects.isNull(entries) || entries.isEmpty()) return;
		IntStream.range(0, entries.size()).forEach(i ->
			scheduleEntryRepository.save(toScheduleEntryEntity(ruleId, entries.get(i), i)));
	}

	// ── Mapping helpers ───────────────────────────────────────────────────────

	private String matchModeValue(ConditionMatchMode mode) {
		// A missing match mode is stored as ALL_MET's value.
		return Objects.isNull(mode) ? ConditionMatchMode.ALL_MET.getValue() : mode.getValue();
	}

	private String positionValue(DisclaimerPositionType position) {
		// A missing position is stored as BOTTOM's name.
		return Objects.isNull(position) ? DisclaimerPositionType.BOTTOM.name() : position.name();
	}

	private DisclaimerPositionType positionFromValue(String value) {
		// Only text equal to TOP's name, ignoring case, reads back as TOP; null and any other text
		// read as BOTTOM, which matches the default used on write.
		if (Objects.isNull(value)) return DisclaimerPositionType.BOTTOM;
		return DisclaimerPositionType.TOP.name().equalsIgnoreCase(value)
			? DisclaimerPositionType.TOP
			: DisclaimerPositionType.BOTTOM;
	}

	private DisclaimerRuleItem toRuleItem(DisclaimerRuleEntity e) {
		return new DisclaimerRuleItem(
			e.getId(),
			e.isActive(),
			e.getName(),
			e.getDescription(),
			e.getTemplateId(),
			positionFromValue(e.getPosition()),
			ConditionMatchMode.fromValue(e.getConditionMatchMode()),
			ConditionMatchMode.fromValue(e.getExceptionMatchMode()),
			e.isAlwaysOn(),
			e.getTimeZone(),
			e.isNoDuplicatesEnabled(),
			e.getNoDuplicatesSensitivity()
		);
	}

	private DisclaimerRuleEntity toRuleEntity(DisclaimerRuleItem item, int sortOrder) {
		return new DisclaimerRuleEntity(
			item.getId(),
			item.isActive(),
			item.getName(),
			item.getDescription(),
			sortOrder,
			item.getTemplateId(),
			positionValue(item.getPosition()),
			matchModeValue(item.getConditionMatchMode()),
			matchModeValue(item.getExceptionMatchMode()),
			item.isAlwaysOn(),
			item.getTimeZone(),
			item.isNoDuplicatesEnabled(),
			item.getNoDuplicatesSensitivity()
		);
	}

	private PolicyRuleConditionItem toConditionItem(DisclaimerRuleConditionEntity e) {
		// The stored string is turned back into the type enum, and that enum picks the handler
		// that loads the data.
		var type = PolicyRuleConditionType.fromValue(e.getConditionType());
		var data = loadConditionData(type, e.getId());
		return new PolicyRuleConditionItem(e.getId(), type, data);
	}

	/** Loads the data payload for a condition through its registered handler (null if no handler is registered). */
	private PolicyRuleConditionData loadConditionData(PolicyRuleConditionType type, String conditionId) {
		// A type with no handler gives null data rather than an error.
		return conditionRegistry.get(type).map(h -> h.load(conditionId)).orElse(null);
	}

	private DisclaimerRuleConditionEntity toConditionEntity(String ruleId, PolicyRuleConditionItem item, int sortOrder, boolean exception) {
		// A null condition type is stored as null instead of failing on getValue().
		return new DisclaimerRuleConditionEntity(
			item.getId(),
			ruleId,
			Objects.isNull(item.getConditionType()) ? null : item.getConditionType().getValue(),
			sortOrder,
			exception
		);
	}

	private PolicyRuleScheduleEntryItem toScheduleEntryItem(DisclaimerRuleScheduleEntryEntity e) {
		// Dates and times are kept as their ISO-8601 toString text and parsed back with
		// LocalDate.parse and LocalTime.parse, with null columns staying null; the item's own
		// parse helpers read the pattern and week days.
		return new PolicyRuleScheduleEntryItem(
			e.getId(),
			Optional.ofNullable(e.getDateFrom()).map(LocalDate::parse).orElse(null),
			Optional.ofNullable(e.getDateTo()).map(LocalDate::parse).orElse(null),
			e.isAllDay(),
			Optional.ofNullable(e.getTimeFrom()).map(LocalTime::parse).orElse(null),
			Optional.ofNullable(e.getTimeTo()).map(LocalTime::parse).orElse(null),
			PolicyRuleScheduleEntryItem.parsePattern(e.getPattern()),
			PolicyRuleScheduleEntryItem.parseWeekDays(e.getWeekDays())
		);
	}

	private DisclaimerRuleScheduleEntryEntity toScheduleEntryEntity(String ruleId, PolicyRuleScheduleEntryItem item, int sortOrder) {
		// Writes the counterpart of toScheduleEntryItem: each date or time becomes its toString
		// text or null, and the item formats its pattern and week days itself.
		return new DisclaimerRuleScheduleEntryEntity(
			item.getId(),
			ruleId,
			sortOrder,
			Objects.isNull(item.getDateFrom())  ? null : item.getDateFrom().toString(),
			Objects.isNull(item.getDateTo())    ? null : item.getDateTo().toString(),
			item.isAllDay(),
			Objects.isNull(item.getTimeFrom())  ? null : item.getTimeFrom().toString(),
			Objects.isNull(item.getTimeTo())    ? null : item.getTimeTo().toString(),
			item.patternValue(),
			item.weekDaysValue()
		);
	}
}
