/*
 * Stores policy rule groups, their rules, and each rule's conditions, exceptions, actions and
 * schedule entries through repositories, and converts between view items and entities. Conditions
 * and exceptions share one repository and are told apart by an exception flag. Per-type detail
 * data for conditions and actions is kept outside those rows and is saved, loaded and deleted
 * through registry handlers chosen by type. Child lists are replaced as a whole: the old rows and
 * details are removed, then the new list is inserted with each sort order equal to its list index.
 * Deletes go from children to rule to group inside a transaction.
 */
package msh.zr.web.service;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.entity.master.PolicyRuleActionEntity;
import msh.zr.web.entity.master.PolicyRuleConditionEntity;
import msh.zr.web.entity.master.PolicyRuleEntity;
import msh.zr.web.entity.master.PolicyRuleGroupEntity;
import msh.zr.web.entity.master.PolicyRuleScheduleEntryEntity;
import msh.zr.web.repository.master.PolicyRuleActionRepository;
import msh.zr.web.repository.master.PolicyRuleConditionRepository;
import msh.zr.web.repository.master.PolicyRuleGroupRepository;
import msh.zr.web.repository.master.PolicyRuleRepository;
import msh.zr.web.repository.master.PolicyRuleScheduleEntryRepository;
import msh.zr.web.views.policyrules.ConditionMatchMode;
import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleGroupItem;
import msh.zr.web.views.policyrules.PolicyRuleItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;
import msh.zr.web.views.policyrules.actions.PolicyRuleActionItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PolicyRulesService {

	private final PolicyRuleGroupRepository groupRepository;
	private final PolicyRuleRepository ruleRepository;
	private final PolicyRuleActionRepository actionRepository;
	private final PolicyRuleConditionRepository conditionRepository;
	private final PolicyRuleScheduleEntryRepository scheduleEntryRepository;
	/**
	 * The action registry gives the handler that owns an action type's detail data; the condition
	 * registry plays the same part for conditions, and both also expose all handlers for bulk
	 * deletes.
	 */
	private final PolicyRuleActionRegistry actionRegistry;
	private final PolicyRuleConditionRegistry conditionRegistry;

	// ── Group operations ──────────────────────────────────────────────────────

	public List<PolicyRuleGroupItem> getGroups() {
		// Sort order ascending gives the order that saveGroupOrder wrote as list positions.
		return groupRepository.findAllByOrderBySortOrderAsc().stream()
				.map(this::toGroupItem)
				.collect(Collectors.toList());
	}

	public Optional<PolicyRuleGroupItem> getGroup(String id) {
		return groupRepository.findById(id).map(this::toGroupItem);
	}

	@Transactional
	public void addGroup(PolicyRuleGroupItem item) {
		// A new group goes after the highest existing sort order, and any order on the item is
		// ignored. With orders 0, 1 and 4 the new group gets 5; an empty table gives -1 + 1 = 0.
		int nextOrder = groupRepository.findAll().stream()
				.mapToInt(PolicyRuleGroupEntity::getSortOrder)
				.max()
				.orElse(-1) + 1;
		groupRepository.save(toGroupEntity(item, nextOrder));
	}

	@Transactional
	public void updateGroup(PolicyRuleGroupItem item) {
		// An unknown id is silently ignored. Only name, active and the two next flags are copied,
		// so the sort order is kept.
		groupRepository.findById(item.getId()).ifPresent(e -> {
			e.setName(item.getName());
			e.setActive(item.isActive());
			e.setNextIfApplied(item.isNextIfApplied());
			e.setNextIfNotApplied(item.isNextIfNotApplied());
			groupRepository.save(e);
		});
	}

	@Transactional
	public void removeGroup(String id) {
		// Each rule's actions, conditions, exceptions and schedule entries, along with their
		// handler detail data, are deleted before the rules and then the group. This way no child
		// row is left pointing at a removed rule.
		ruleRepository.findAllByGroupIdOrderBySortOrderAsc(id)
				.forEach(r -> {
					removeActions(r.getId());
					removeConditions(r.getId(), false);
					removeConditions(r.getId(), true);
					scheduleEntryRepository.deleteAllByRuleId(r.getId());
				});
		ruleRepository.deleteAllByGroupId(id);
		groupRepository.deleteById(id);
	}

	@Transactional
	public void removeAllGroups() {
		// This runs the same child-first cleanup over every rule, whatever its group, before both
		// tables are emptied.
		ruleRepository.findAll()
				.forEach(r -> {
					removeActions(r.getId());
					removeConditions(r.getId(), false);
					removeConditions(r.getId(), true);
					scheduleEntryRepository.deleteAllByRuleId(r.getId());
				});
		ruleRepository.deleteAll();
		groupRepository.deleteAll();
	}

	@Transactional
	public void cloneGroupRules(String sourceGroupId, String targetGroupId) {
		// Each source rule is rebuilt with a fresh UUID and the target group id. addRule then
		// appends it after the target group's current highest sort order, so the copies keep the
		// source order and follow any rules already in the target.
		getRules(sourceGroupId)
				.forEach(rule -> {
					PolicyRuleItem clonedRule = new PolicyRuleItem(
							UUID.randomUUID().toString(),
							rule.isActive(),
							rule.getName(),
							targetGroupId,
							rule.getDescription(),
							rule.getConditionMatchMode(),
							rule.getExceptionMatchMode(),
							rule.isAlwaysOn(),
							rule.getTimeZone(),
							rule.isNextIfApplied(),
							rule.isNextIfNotApplied());
					addRule(
							clonedRule,
							cloneConditions(getConditions(rule.getId())),
							cloneConditions(getExceptions(rule.getId())),
							cloneActions(getActions(rule.getId())),
							cloneScheduleEntries(getScheduleEntries(rule.getId())));
				});
	}

	/**
	 * A fresh id per condition matters because saveConditionDetails stores detail data under the
	 * item id. The same data object is handed to the handler under the new id, which leaves the
	 * source condition's detail rows untouched.
	 */
	private List<PolicyRuleConditionItem> cloneConditions(List<PolicyRuleConditionItem> source) {
		return source.stream()
				.map(c -> new PolicyRuleConditionItem(UUID.randomUUID().toString(), c.getConditionType(), c.getData()))
				.toList();
	}

	private List<PolicyRuleActionItem> cloneActions(List<PolicyRuleActionItem> source) {
		return source.stream()
				.map(a -> new PolicyRuleActionItem(UUID.randomUUID().toString(), a.getActionType(), a.getData()))
				.toList();
	}

	/**
	 * Schedule entries get new ids for the same reason; dates, times, pattern and week days are
	 * passed through unchanged.
	 */
	private List<PolicyRuleScheduleEntryItem> cloneScheduleEntries(List<PolicyRuleScheduleEntryItem> source) {
		return source.stream()
				.map(s -> new PolicyRuleScheduleEntryItem(
						UUID.randomUUID().toString(),
						s.getDateFrom(),
						s.getDateTo(),
						s.isAllDay(),
						s.getTimeFrom(),
						s.getTimeTo(),
						s.getPattern(),
						s.getWeekDays()))
				.toList();
	}

	@Transactional
	public void updateGroupActive(String id, boolean active) {
		groupRepository.findById(id).ifPresent(e -> {
			e.setActive(active);
			groupRepository.save(e);
		});
	}

	@Transactional
	public void updateGroupNextAction(String id, boolean nextIfApplied, boolean nextIfNotApplied) {
		groupRepository.findById(id).ifPresent(e -> {
			e.setNextIfApplied(nextIfApplied);
			e.setNextIfNotApplied(nextIfNotApplied);
			groupRepository.save(e);
		});
	}

	@Transactional
	public void setAllGroupsActive(boolean active) {
		groupRepository.findAll().forEach(e -> {
			e.setActive(active);
			groupRepository.save(e);
		});
	}

	@Transactional
	public void saveGroupOrder(List<PolicyRuleGroupItem> ordered) {
		// Sort order becomes the list index. For a list [B, A], B is set to 0 and A to 1. Ids that
		// are not found are skipped and leave a gap, and groups missing from the list keep their
		// old order, which may then be the same as another group's.
		IntStream.range(0, ordered.size())
				.forEach(i -> groupRepository.findById(ordered.get(i).getId())
						.ifPresent(e -> {
							e.setSortOrder(i);
							groupRepository.save(e);
						}));
	}

	// ── Rule operations ───────────────────────────────────────────────────────

	public List<PolicyRuleItem> getRules(String groupId) {
		return ruleRepository.findAllByGroupIdOrderBySortOrderAsc(groupId).stream()
				.map(this::toRuleItem)
				.collect(Collectors.toList());
	}

	/** Returns "{active}/{total}" rule counts of the group. */
	public String getRuleCountSummary(String groupId) {
		// Two separate count queries are made. A group with 2 of 5 rules active gives "2/5", and a
		// group with no rules gives "0/0".
		long active = ruleRepository.countByGroupIdAndActive(groupId, true);
		long total = ruleRepository.countByGroupId(groupId);
		return active + "/" + total;
	}

	public Optional<PolicyRuleItem> getRule(String id) {
		return ruleRepository.findById(id).map(this::toRuleItem);
	}

	@Transactional
	public void addRule(PolicyRuleItem item,
			List<PolicyRuleConditionItem> conditions,
			List<PolicyRuleConditionItem> exceptions,
			List<PolicyRuleActionItem> actions,
			List<PolicyRuleScheduleEntryItem> scheduleEntries) {
		// Rules are appended the same way as groups, but only within the item's group, so each
		// group numbers its rules separately from 0.
		int nextOrder = ruleRepository.findAllByGroupIdOrderBySortOrderAsc(item.getGroupId()).stream()
				.mapToInt(PolicyRuleEntity::getSortOrder)
				.max()
				.orElse(-1) + 1;
		// The rule row is saved first under the caller's id, because every child row below is
		// written with item.getId() as its rule id.
		ruleRepository.save(toRuleEntity(item, nextOrder));
		// Exceptions are stored as condition rows with the exception flag set to true.
		replaceConditions(item.getId(), conditions, false);
		replaceConditions(item.getId(), exceptions, true);
		replaceActions(item.getId(), actions);
		replaceScheduleEntries(item.getId(), scheduleEntries);
	}

	@Transactional
	public void updateRule(PolicyRuleItem item,
			List<PolicyRuleConditionItem> conditions,
			List<PolicyRuleConditionItem> exceptions,
			List<PolicyRuleActionItem> actions,
			List<PolicyRuleScheduleEntryItem> scheduleEntries) {
		// When no rule matches the id the field update is skipped, but the child lists below are
		// still replaced under that id.
		ruleRepository.findById(item.getId()).ifPresent(e -> {
			e.setName(item.getName());
			e.setActive(item.isActive());
			e.setDescription(item.getDescription());
			e.setConditionMatchMode(matchModeValue(item.getConditionMatchMode()));
			e.setExceptionMatchMode(matchModeValue(item.getExceptionMatchMode()));
			e.setAlwaysOn(item.isAlwaysOn());
			e.setTimeZone(item.getTimeZone());
			e.setNextIfApplied(item.isNextIfApplied());
			e.setNextIfNotApplied(item.isNextIfNotApplied());
			ruleRepository.save(e);
		});
		replaceConditions(item.getId(), conditions, false);
		replaceConditions(item.getId(), exceptions, true);
		replaceActions(item.getId(), actions);
		replaceScheduleEntries(item.getId(), scheduleEntries);
	}

	private String matchModeValue(ConditionMatchMode mode) {
		// A null match mode is stored as the ALL_MET value, so rows never hold a null mode from
		// this service.
		return Objects.isNull(mode) ? ConditionMatchMode.ALL_MET.getValue() : mode.getValue();
	}

	@Transactional
	public void removeRule(String id) {
		// Children and their detail data are removed first, then the rule row itself.
		removeActions(id);
		removeConditions(id, false);
		removeConditions(id, true);
		scheduleEntryRepository.deleteAllByRuleId(id);
		ruleRepository.deleteById(id);
	}

	@Transactional
	public void removeAllRules(String groupId) {
		// This does the same per-rule cleanup as removeGroup but keeps the group row.
		ruleRepository.findAllByGroupIdOrderBySortOrderAsc(groupId)
				.forEach(r -> {
					removeActions(r.getId());
					removeConditions(r.getId(), false);
					removeConditions(r.getId(), true);
					scheduleEntryRepository.deleteAllByRuleId(r.getId());
				});
		ruleRepository.deleteAllByGroupId(groupId);
	}

	public List<PolicyRuleConditionItem> getExceptions(String ruleId) {
		// Exceptions are read from the condition repository with the flag set to true, in the same
		// sort order as conditions.
		return getConditions(ruleId, true);
	}

	@Transactional
	public void updateRuleActive(String id, boolean active) {
		ruleRepository.findById(id).ifPresent(e -> {
			e.setActive(active);
			ruleRepository.save(e);
		});
	}

	@Transactional
	public void setAllRulesActive(String groupId, boolean active) {
		ruleRepository.findAllByGroupIdOrderBySortOrderAsc(groupId).forEach(e -> {
			e.setActive(active);
			ruleRepository.save(e);
		});
	}

	@Transactional
	public void saveRulesOrder(List<PolicyRuleItem> ordered) {
		// This follows the same index-as-order scheme as saveGroupOrder, applied to rule ids.
		IntStream.range(0, ordered.size())
				.forEach(i -> ruleRepository.findById(ordered.get(i).getId())
						.ifPresent(e -> {
							e.setSortOrder(i);
							ruleRepository.save(e);
						}));
	}

	// ── Condition operations ──────────────────────────────────────────────────

	public List<PolicyRuleConditionItem> getConditions(String ruleId) {
		return getConditions(ruleId, false);
	}

	public List<PolicyRuleConditionItem> getConditions(String ruleId, boolean exception) {
		// Results follow the sort order that replaceConditions wrote as list indexes, and only
		// rows with the matching exception flag are returned.
		return conditionRepository.findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
				.map(this::toConditionItem)
				.collect(Collectors.toList());
	}

	@Transactional
	public void replaceConditions(String ruleId, List<PolicyRuleConditionItem> conditions, boolean exception) {
		// Old conditions and their detail data are cleared first, so a null or empty list leaves
		// the rule with no conditions of this kind.
		removeConditions(ruleId, exception);
		if (Objects.isNull(conditions) || conditions.isEmpty()) {
			return;
		}
		IntStream.range(0, conditions.size())
				.forEach(i -> {
					PolicyRuleConditionItem item = conditions.get(i);
					// The entity row is written before its details, and the details are keyed by
					// the item id, not by the rule.
					conditionRepository.save(toConditionEntity(ruleId, item, i, exception));
					saveConditionDetails(item);
				});
	}

	private void saveConditionDetails(PolicyRuleConditionItem item) {
		// Without data only the row is kept. A type with no registered handler also stores no
		// details.
		if (Objects.isNull(item.getData())) {
			return;
		}
		conditionRegistry.get(item.getConditionType())
				.ifPresent(h -> h.save(item.getId(), item.getData()));
	}

	private void removeConditions(String ruleId, boolean exception) {
		// Ids are collected before the rows are deleted so that detail data can be found.
		List<String> conditionIds = conditionRepository
				.findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
				.map(PolicyRuleConditionEntity::getId)
				.toList();
		if (!conditionIds.isEmpty()) {
			// Every handler gets the full id list, because the stored type of each condition is
			// not checked here.
			conditionRegistry.all().forEach(h -> h.deleteAll(conditionIds));
		}
		// The repository delete runs even when no ids were found.
		conditionRepository.deleteAllByRuleIdAndException(ruleId, exception);
	}

	// ── Action operations ─────────────────────────────────────────────────────

	public List<PolicyRuleActionItem> getActions(String ruleId) {
		// Each action row is mapped through toActionItem, which loads its detail data from the
		// handler for its type.
		return actionRepository.findAllByRuleIdOrderBySortOrderAsc(ruleId).stream()
				.map(this::toActionItem)
				.collect(Collectors.toList());
	}

	@Transactional
	public void replaceActions(String ruleId, List<PolicyRuleActionItem> actions) {
		// Old actions and their detail data are cleared first, so a null or empty list leaves the
		// rule with no actions.
		removeActions(ruleId);
		if (Objects.isNull(actions) || actions.isEmpty()) {
			return;
		}
		IntStream.range(0, actions.size())
				.forEach(i -> {
					PolicyRuleActionItem item = actions.get(i);
					// Sort order is the list index; detail data is saved after the row, under the
					// item id.
					actionRepository.save(toActionEntity(ruleId, item, i));
					saveActionDetails(item);
				});
	}

	// ── Schedule entry operations ─────────────────────────────────────────────

	public List<PolicyRuleScheduleEntryItem> getScheduleEntries(String ruleId) {
		return scheduleEntryRepository.findAllByRuleIdOrderBySortOrderAsc(ruleId).stream()
				.map(this::toScheduleEntryItem)
				.collect(Collectors.toList());
	}

	@Transactional
	public void replaceScheduleEntries(String ruleId, List<PolicyRuleScheduleEntryItem> entries) {
		// Schedule entries carry no handler detail data, so deleting the rows is enough before
		// re-inserting.
		scheduleEntryRepository.deleteAllByRuleId(ruleId);
		if (Objects.isNull(entries) || entries.isEmpty()) {
			return;
		}
		IntStream.range(0, entries.size())
				.forEach(i -> scheduleEntryRepository.save(toScheduleEntryEntity(ruleId, entries.get(i), i)));
	}

	// ── Group mapping ─────────────────────────────────────────────────────────

	private PolicyRuleGroupItem toGroupItem(PolicyRuleGroupEntity e) {
		return new PolicyRuleGroupItem(e.getId(), e.isActive(), e.getName(), e.isNextIfApplied(),
				e.isNextIfNotApplied());
	}

	private PolicyRuleGroupEntity toGroupEntity(PolicyRuleGroupItem item, int sortOrder) {
		return new PolicyRuleGroupEntity(item.getId(), item.isActive(), item.getName(), sortOrder,
				item.isNextIfApplied(), item.isNextIfNotApplied());
	}

	// ── Rule mapping ──────────────────────────────────────────────────────────

	private PolicyRuleItem toRuleItem(PolicyRuleEntity e) {
		// Stored match mode strings are turned back into enums with fromValue, the reverse of
		// matchModeValue.
		return new PolicyRuleItem(e.getId(), e.isActive(), e.getName(), e.getGroupId(), e.getDescription(),
				ConditionMatchMode.fromValue(e.getConditionMatchMode()),
				ConditionMatchMode.fromValue(e.getExceptionMatchMode()),
				e.isAlwaysOn(), e.getTimeZone(),
				e.isNextIfApplied(), e.isNextIfNotApplied());
	}

	private PolicyRuleEntity toRuleEntity(PolicyRuleItem item, int sortOrder) {
		return new PolicyRuleEntity(item.getId(), item.getGroupId(), item.isActive(), item.getName(), sortOrder,
				item.getDescription(),
				matchModeValue(item.getConditionMatchMode()),
				matchModeValue(item.getExceptionMatchMode()),
				item.isAlwaysOn(), item.getTimeZone(),
				item.isNextIfApplied(), item.isNextIfNotApplied());
	}

	// ── Action mapping ────────────────────────────────────────────────────────

	private PolicyRuleActionItem toActionItem(PolicyRuleActionEntity e) {
		PolicyRuleActionItem item = new PolicyRuleActionItem();
		item.setId(e.getId());
		item.setActionType(PolicyRuleActionType.fromValue(e.getActionType()));
		// Detail data comes from the handler for the parsed type, or null when no handler is
		// registered for it.
		item.setData(loadActionData(item.getActionType(), e.getId()));
		return item;
	}

	private PolicyRuleActionData loadActionData(PolicyRuleActionType type, String actionId) {
		return actionRegistry.get(type)
				.map(h -> h.load(actionId))
				.orElse(null);
	}

	private PolicyRuleActionEntity toActionEntity(String ruleId, PolicyRuleActionItem item, int sortOrder) {
		// A null action type is stored as a null column instead of failing on getValue.
		return new PolicyRuleActionEntity(item.getId(), ruleId,
				Objects.isNull(item.getActionType()) ? null : item.getActionType().getValue(), sortOrder);
	}

	private void saveActionDetails(PolicyRuleActionItem item) {
		if (Objects.isNull(item.getData())) {
			return;
		}
		actionRegistry.get(item.getActionType())
				.ifPresent(h -> h.save(item.getId(), item.getData()));
	}

	private void removeActions(String ruleId) {
		List<String> actionIds = actionRepository.findAllByRuleIdOrderBySortOrderAsc(ruleId).stream()
				.map(PolicyRuleActionEntity::getId)
				.toList();
		// Unlike removeConditions, this returns early and skips both the handler deletes and the
		// repository delete when the rule has no actions.
		if (actionIds.isEmpty()) {
			return;
		}
		actionRegistry.all().forEach(h -> h.deleteAll(actionIds));
		actionRepository.deleteAllByRuleId(ruleId);
	}

	// ── Condition mapping ─────────────────────────────────────────────────────

	private PolicyRuleConditionItem toConditionItem(PolicyRuleConditionEntity e) {
		// Detail data is loaded the same way as for actions, giving null when the type has no
		// handler.
		PolicyRuleConditionType type = PolicyRuleConditionType.fromValue(e.getConditionType());
		PolicyRuleConditionData data = loadConditionData(type, e.getId());
		return new PolicyRuleConditionItem(e.getId(), type, data);
	}

	private PolicyRuleConditionData loadConditionData(PolicyRuleConditionType type, String conditionId) {
		return conditionRegistry.get(type)
				.map(h -> h.load(conditionId))
				.orElse(null);
	}

	private PolicyRuleConditionEntity toConditionEntity(String ruleId, PolicyRuleConditionItem item, int sortOrder, boolean exception) {
		// A null condition type is stored as null; the exception flag and the list index decide
		// where the row is listed.
		return new PolicyRuleConditionEntity(item.getId(), ruleId,
				Objects.isNull(item.getConditionType()) ? null : item.getConditionType().getValue(),
				sortOrder, exception);
	}

	// ── Schedule entry mapping ────────────────────────────────────────────────

	private PolicyRuleScheduleEntryItem toScheduleEntryItem(PolicyRuleScheduleEntryEntity e) {
		// Dates and times are stored as ISO-8601 text and parsed back here, and null columns stay
		// null. Pattern and week days use the item's own parse helpers.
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

	private PolicyRuleScheduleEntryEntity toScheduleEntryEntity(String ruleId, PolicyRuleScheduleEntryItem item, int sortOrder) {
		// The toString of LocalDate and LocalTime writes the ISO form that toScheduleEntryItem
		// parses. patternValue and weekDaysValue are the encodings that parsePattern and
		// parseWeekDays read.
		return new PolicyRuleScheduleEntryEntity(
				item.getId(), ruleId, sortOrder,
				Objects.isNull(item.getDateFrom()) ? null : item.getDateFrom().toString(),
				Objects.isNull(item.getDateTo()) ? null : item.getDateTo().toString(),
				item.isAllDay(),
				Objects.isNull(item.getTimeFrom()) ? null : item.getTimeFrom().toString(),
				Objects.isNull(item.getTimeTo()) ? null : item.getTimeTo().toString(),
				item.patternValue(),
				item.weekDaysValue());
	}
}
