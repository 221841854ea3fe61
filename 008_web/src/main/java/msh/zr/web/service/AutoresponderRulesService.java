/*
 * Maps autoresponder rules between view items and stored entities, and keeps each rule's child
 * rows in step with the rule: conditions, exceptions, schedule entries and MIME headers. Every
 * write replaces a child set wholesale. It deletes the rule's existing rows, then saves the given
 * list, using each item's index as its sort order. The type-specific details of a condition are
 * stored through handlers from the condition registry, keyed by the condition row id, so condition
 * rows and their details are saved and deleted together. Reads map rows back to items, and a
 * missing or unknown enum name falls back to a default.
 */
package msh.zr.web.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.lib.base.IntervalUnitType;
import msh.zr.store.rules.actions.AttachmentEntry;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.entity.master.AutoresponderRuleConditionEntity;
import msh.zr.web.entity.master.AutoresponderRuleEntity;
import msh.zr.web.entity.master.AutoresponderRuleHeaderEntity;
import msh.zr.web.entity.master.AutoresponderRuleScheduleEntryEntity;
import msh.zr.web.repository.master.AutoresponderRuleConditionRepository;
import msh.zr.web.repository.master.AutoresponderRuleHeaderRepository;
import msh.zr.web.repository.master.AutoresponderRuleRepository;
import msh.zr.web.repository.master.AutoresponderRuleScheduleEntryRepository;
import msh.zr.web.views.autoresponderrules.AutoresponderRuleItem;
import msh.zr.web.views.autoresponderrules.MimeHeaderItem;
import msh.zr.web.views.policyrules.ConditionMatchMode;
import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Autoresponder rules data service.
 * Rules, their conditions, schedule entries and headers live in the master store.
 */
@Slf4j
@Service
@AllArgsConstructor
public class AutoresponderRulesService {

    private final AutoresponderRuleRepository ruleRepository;
    private final AutoresponderRuleConditionRepository conditionRepository;
    private final AutoresponderRuleScheduleEntryRepository scheduleEntryRepository;
    private final AutoresponderRuleHeaderRepository headerRepository;
    /**
     * Looked up by condition type when saving or loading details; on delete, every handler it
     * holds is asked to drop details for the condition ids.
     */
    private final PolicyRuleConditionRegistry conditionRegistry;
    /**
     * Used only to turn the rule's attachments column into JSON and back.
     */
    private final ObjectMapper objectMapper;

    /**
     * Returns the rules by ascending sort order with their own columns only; conditions, schedule
     * entries and headers are read through their own getters.
     */
    public List<AutoresponderRuleItem> getRules() {
        return ruleRepository.findAllByOrderBySortOrderAsc()
                .stream()
                .map(this::toRuleItem)
                .collect(Collectors.toList());
    }

    /**
     * An empty Optional means no rule row has this id.
     */
    public Optional<AutoresponderRuleItem> getRule(String id) {
        return ruleRepository.findById(id).map(this::toRuleItem);
    }

    @Transactional
    public void addRule(AutoresponderRuleItem item, List<PolicyRuleConditionItem> conditions,
                        List<PolicyRuleConditionItem> exceptions,
                        List<PolicyRuleScheduleEntryItem> scheduleEntries,
                        List<MimeHeaderItem> headers)
    {
        // The new rule goes after the current last one: the highest stored sort order plus one.
        // For example, orders 0, 1 and 4 give 5, and an empty table gives -1 + 1 = 0.
        int nextOrder = ruleRepository.findAll().stream()
                .mapToInt(AutoresponderRuleEntity::getSortOrder).max().orElse(-1) + 1;
        // The rule row takes the item's own id, and the child sets below are stored under that
        // same id.
        ruleRepository.save(toRuleEntity(item, nextOrder));
        // Conditions and exceptions share one table and are told apart only by the boolean flag,
        // so the two calls must pass false and true respectively.
        replaceConditions(item.getId(), conditions, false);
        replaceConditions(item.getId(), exceptions, true);
        replaceScheduleEntries(item.getId(), scheduleEntries);
        replaceHeaders(item.getId(), headers);
    }

    @Transactional
    public void updateRule(AutoresponderRuleItem item, List<PolicyRuleConditionItem> conditions,
                           List<PolicyRuleConditionItem> exceptions,
                           List<PolicyRuleScheduleEntryItem> scheduleEntries,
                           List<MimeHeaderItem> headers)
    {
        // applyItemToEntity leaves id and sort order as stored, so an edit keeps the rule's place
        // in the list; when no row has the id, the rule update is skipped.
        ruleRepository.findById(item.getId()).ifPresent(e -> {
            applyItemToEntity(item, e);
            ruleRepository.save(e);
        });
        replaceConditions(item.getId(), conditions, false);
        replaceConditions(item.getId(), exceptions, true);
        replaceScheduleEntries(item.getId(), scheduleEntries);
        replaceHeaders(item.getId(), headers);
    }

    @Transactional
    public void removeRule(String id) {
        // Children go first, and conditions go through removeConditions so that their handler
        // details are deleted along with the rows.
        removeConditions(id, false);
        removeConditions(id, true);
        scheduleEntryRepository.deleteAllByRuleId(id);
        headerRepository.deleteAllByRuleId(id);
        ruleRepository.deleteById(id);
    }

    @Transactional
    public void removeAllRules() {
        // Each rule's children are cleared one rule at a time, because the child deletes are keyed
        // by rule id; the rule rows are then dropped in one call.
        ruleRepository.findAll().forEach(r -> {
            removeConditions(r.getId(), false);
            removeConditions(r.getId(), true);
            scheduleEntryRepository.deleteAllByRuleId(r.getId());
            headerRepository.deleteAllByRuleId(r.getId());
        });
        ruleRepository.deleteAll();
    }

    @Transactional
    public void updateRuleActive(String id, boolean active) {
        // An unknown id is a silent no-op.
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
    public void saveRulesOrder(List<AutoresponderRuleItem> ordered) {
        // Each rule's position in the given list becomes its sort order, e.g. [b, a] stores b=0
        // and a=1; ids that no longer exist are skipped, and rules missing from the list keep
        // their old order.
        IntStream.range(0, ordered.size()).forEach(i -> ruleRepository.findById(ordered.get(i).getId()).ifPresent(e -> {
            e.setSortOrder(i);
            ruleRepository.save(e);
        }));
    }

    // ---- Conditions ----

    /** The condition set. */
    public List<PolicyRuleConditionItem> getConditions(String ruleId) { return getConditions(ruleId, false); }
    /** The exceptions set. */
    public List<PolicyRuleConditionItem> getExceptions(String ruleId) { return getConditions(ruleId, true); }

    /**
     * The flag picks the condition set (false) or the exception set (true); each row's details are
     * loaded through its type's handler in toConditionItem.
     */
    public List<PolicyRuleConditionItem> getConditions(String ruleId, boolean exception) {
        return conditionRepository.findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
                .map(this::toConditionItem).collect(Collectors.toList());
    }

    @Transactional
    public void replaceConditions(String ruleId, List<PolicyRuleConditionItem> conditions, boolean exception) {
        // The old set and its details are always removed first, so a null or empty list leaves the
        // rule with no entries of this kind.
        removeConditions(ruleId, exception);
        if (Objects.isNull(conditions) || conditions.isEmpty()) return;
        IntStream.range(0, conditions.size()).forEach(i -> {
            final PolicyRuleConditionItem item = conditions.get(i);
            // The list index becomes the sort order and the item's id becomes the row id as given,
            // so the detail handlers can find the row by that id.
            conditionRepository.save(toConditionEntity(ruleId, item, i, exception));
            // Details are saved after their row, keyed by the same item id.
            saveConditionDetails(item);
        });
    }

    /**
     * Save type-specific condition details, reusing the Policy Rules condition handlers
     * keyed off the condition row id; no-op without data or without a handler.
     */
    private void saveConditionDetails(PolicyRuleConditionItem item) {
        if (Objects.isNull(item.getData())) return;
        conditionRegistry.get(item.getConditionType())
                .ifPresent(h -> h.save(item.getId(), item.getData()));
    }

    private void removeConditions(String ruleId, boolean exception) {
        // Ids are gathered before the rows are deleted, because the handler details are keyed by
        // condition id and could not be found afterwards.
        final List<String> conditionIds = conditionRepository
                .findAllByRuleIdAndExceptionOrderBySortOrderAsc(ruleId, exception).stream()
                .map(AutoresponderRuleConditionEntity::getId).toList();
        if (!conditionIds.isEmpty()) {
            // Every handler is asked, whatever each row's type is, so details of any type are
            // removed; this step is skipped when the set is empty.
            conditionRegistry.all().forEach(h -> h.deleteAll(conditionIds));
        }
        conditionRepository.deleteAllByRuleIdAndException(ruleId, exception);
    }

    // ---- Schedule entries ----

    public List<PolicyRuleScheduleEntryItem> getScheduleEntries(String ruleId) {
        // Schedule entries have no detail handlers, so a read is a plain mapping in sort order.
        return scheduleEntryRepository.findAllByRuleIdOrderBySortOrderAsc(ruleId).stream()
                .map(this::toScheduleEntryItem).collect(Collectors.toList());
    }

    @Transactional
    public void replaceScheduleEntries(String ruleId, List<PolicyRuleScheduleEntryItem> entries) {
        // Replaces the set as replaceConditions does: delete all entries, then save the list with
        // index as sort order; null or empty leaves no entries.
        scheduleEntryRepository.deleteAllByRuleId(ruleId);
        if (Objects.isNull(entries) || entries.isEmpty()) return;
        IntStream.range(0, entries.size()).forEach(i ->
                scheduleEntryRepository.save(toScheduleEntryEntity(ruleId, entries.get(i), i)));
    }

    // ---- Headers ----

    public List<MimeHeaderItem> getHeaders(String ruleId) {
        return headerRepository.findAllByRuleIdOrderBySortOrderAsc(ruleId).stream()
                .map(this::toHeaderItem).collect(Collectors.toList());
    }

    @Transactional
    public void replaceHeaders(String ruleId, List<MimeHeaderItem> headers) {
        // Same replace pattern as for schedule entries: clear everything, then save in list order.
        headerRepository.deleteAllByRuleId(ruleId);
        if (Objects.isNull(headers) || headers.isEmpty()) return;
        IntStream.range(0, headers.size()).forEach(i ->
                headerRepository.save(toHeaderEntity(ruleId, headers.get(i), i)));
    }

    private MimeHeaderItem toHeaderItem(AutoresponderRuleHeaderEntity e) {
        return new MimeHeaderItem(e.getId(), e.getName(), e.getValue());
    }

    private AutoresponderRuleHeaderEntity toHeaderEntity(String ruleId, MimeHeaderItem item, int sortOrder) {
        // A header without an id gets a fresh random UUID, and a null value is stored as an empty
        // string, so a header row always has a value.
        return new AutoresponderRuleHeaderEntity(
                Objects.isNull(item.getId()) ? UUID.randomUUID().toString() : item.getId(),
                ruleId, item.getName(), Objects.isNull(item.getValue()) ? "" : item.getValue(), sortOrder);
    }

    // ---- Mappers ----

    /** Null-safe match mode value for persisting; defaults to ALL_MET. */
    private String matchModeValue(ConditionMatchMode mode) {
        return Objects.isNull(mode) ? ConditionMatchMode.ALL_MET.getValue() : mode.getValue();
    }

    /**
     * Each enum column is parsed with its own fallback, so rows holding null or unknown names
     * still load; match modes go through ConditionMatchMode.fromValue, and attachments are parsed
     * from JSON.
     */
    private AutoresponderRuleItem toRuleItem(AutoresponderRuleEntity e) {
        return new AutoresponderRuleItem(e.getId(), e.isActive(), e.getName(), e.getDescription(),
                e.getTemplateId(),
                parseFormat(e.getFormat()),
                parseSubjectUseType(e.getSubjectUseType()),
                e.getSubjectPrepend(), e.getSubjectThis(),
                parseOriginalMessageAttach(e.getOriginalMessageAttach()),
                parseSenderIsFrom(e.getSenderIsFrom()), e.getSenderFromEmail(),
                parseSendSeveral(e.getSendSeveral()), e.getSendOneEmail(),
                ConditionMatchMode.fromValue(e.getConditionMatchMode()),
                ConditionMatchMode.fromValue(e.getExceptionMatchMode()),
                e.isAlwaysOn(), e.getTimeZone(),
                e.isProtectionEnabled(), e.getProtectionMax(), e.getProtectionInterval(),
                parseIntervalUnit(e.getProtectionPer()),
                parseAttachments(e.getAttachments()));
    }

    /**
     * Sort order is set only here, on creation; later updates reuse applyItemToEntity, which never
     * touches it.
     */
    private AutoresponderRuleEntity toRuleEntity(AutoresponderRuleItem item, int sortOrder) {
        final AutoresponderRuleEntity entity = new AutoresponderRuleEntity();
        entity.setId(item.getId());
        entity.setSortOrder(sortOrder);
        applyItemToEntity(item, entity);
        return entity;
    }

    /**
     * Writes every rule property (except id and sort order) onto the entity.
     */
    private void applyItemToEntity(AutoresponderRuleItem item, AutoresponderRuleEntity e) {
        e.setActive(item.isActive());
        e.setName(item.getName());
        e.setDescription(item.getDescription());
        e.setTemplateId(item.getTemplateId());
        // Each null enum is stored as the same default name its parse method falls back to, so a
        // round trip is stable, e.g. a null format is stored as HTML and read back as HTML.
        e.setFormat(enumName(item.getFormat(), ContentFormatType.HTML.name()));
        e.setSubjectUseType(enumName(item.getSubjectUseType(),
                AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT.name()));
        e.setSubjectPrepend(item.getSubjectPrepend());
        e.setSubjectThis(item.getSubjectThis());
        e.setOriginalMessageAttach(enumName(item.getOriginalMessageAttach(),
                OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL.name()));
        e.setSenderIsFrom(enumName(item.getSenderIsFrom(),
                AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT.name()));
        e.setSenderFromEmail(item.getSenderFromEmail());
        e.setSendSeveral(enumName(item.getSendSeveral(),
                AutoreplySendSeveralType.SEND_SEVERAL.name()));
        e.setSendOneEmail(item.getSendOneEmail());
        // Match modes are stored through their getValue form, not through an enum name, which is
        // why they use matchModeValue and not enumName.
        e.setConditionMatchMode(matchModeValue(item.getConditionMatchMode()));
        e.setExceptionMatchMode(matchModeValue(item.getExceptionMatchMode()));
        e.setAlwaysOn(item.isAlwaysOn());
        e.setTimeZone(item.getTimeZone());
        e.setProtectionEnabled(item.isProtectionEnabled());
        e.setProtectionMax(item.getProtectionMax());
        e.setProtectionInterval(item.getProtectionInterval());
        e.setProtectionPer(enumName(item.getProtectionPer(), IntervalUnitType.DAY.name()));
        e.setAttachments(writeAttachments(item.getAttachments()));
    }

    /** Stored attachments JSON to entries; tolerant of empty/malformed payloads (→ none). */
    private List<AttachmentEntry> parseAttachments(String json) {
        // Null or blank text means no attachments; the result is an immutable empty list.
        if (Objects.isNull(json) || json.isBlank()) return List.of();
        try {
            // The TypeReference keeps the element type AttachmentEntry; without it Jackson would
            // build a list of maps.
            return objectMapper.readValue(json, new TypeReference<List<AttachmentEntry>>() {});
        } catch (JsonProcessingException ex) {
            log.warn("Cannot parse autoresponder attachments payload, using none: {}", ex.getMessage());
            return List.of();
        }
    }

    /** Entries to stored JSON; an empty list persists as NULL (no attachments). */
    private String writeAttachments(List<AttachmentEntry> attachments) {
        // Null and empty lists both persist as NULL, so the column never holds an empty JSON array
        // written by this method.
        if (Objects.isNull(attachments) || attachments.isEmpty()) return null;
        try {
            return objectMapper.writeValueAsString(attachments);
        } catch (JsonProcessingException ex) {
            log.warn("Cannot serialize autoresponder attachments payload, storing none: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Uses name(), which valueOf in the parse methods reverses exactly.
     */
    private String enumName(Enum<?> value, String fallback) {
        return Objects.isNull(value) ? fallback : value.name();
    }

    private ContentFormatType parseFormat(String value) {
        // valueOf throws IllegalArgumentException for a name that is not a constant, so a null
        // value and an unknown value both end as HTML.
        try { return Objects.isNull(value) ? ContentFormatType.HTML : ContentFormatType.valueOf(value); }
        catch (IllegalArgumentException ex) { return ContentFormatType.HTML; }
    }

    /**
     * Same null-or-unknown fallback pattern, defaulting to using the original subject.
     */
    private AutoreplySubjectUseType parseSubjectUseType(String value) {
        try {
            return Objects.isNull(value) ? AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT
                    : AutoreplySubjectUseType.valueOf(value);
        } catch (IllegalArgumentException ex) { return AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT; }
    }

    /**
     * Falls back to not attaching the original message.
     */
    private OriginalMessageAttachType parseOriginalMessageAttach(String value) {
        try {
            return Objects.isNull(value) ? OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL
                    : OriginalMessageAttachType.valueOf(value);
        } catch (IllegalArgumentException ex) { return OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL; }
    }

    /**
     * Falls back to the message recipient as sender.
     */
    private AutoreplySenderIsFromType parseSenderIsFrom(String value) {
        try {
            return Objects.isNull(value) ? AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT
                    : AutoreplySenderIsFromType.valueOf(value);
        } catch (IllegalArgumentException ex) { return AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT; }
    }

    /**
     * Falls back to SEND_SEVERAL.
     */
    private AutoreplySendSeveralType parseSendSeveral(String value) {
        try {
            return Objects.isNull(value) ? AutoreplySendSeveralType.SEND_SEVERAL
                    : AutoreplySendSeveralType.valueOf(value);
        } catch (IllegalArgumentException ex) { return AutoreplySendSeveralType.SEND_SEVERAL; }
    }

    /**
     * Falls back to DAY for the protection interval unit.
     */
    private IntervalUnitType parseIntervalUnit(String value) {
        try {
            return Objects.isNull(value) ? IntervalUnitType.DAY : IntervalUnitType.valueOf(value);
        } catch (IllegalArgumentException ex) { return IntervalUnitType.DAY; }
    }

    private PolicyRuleConditionItem toConditionItem(AutoresponderRuleConditionEntity e) {
        // The stored type value is turned back into a type before its handler is looked up.
        final PolicyRuleConditionType type = PolicyRuleConditionType.fromValue(e.getConditionType());
        return new PolicyRuleConditionItem(e.getId(), type, loadConditionData(type, e.getId()));
    }

    /** Load the type-specific details of a condition via its handler. */
    private PolicyRuleConditionData loadConditionData(PolicyRuleConditionType type, String conditionId) {
        // With no handler for the type, the item carries null data, and saveConditionDetails later
        // skips null data.
        return conditionRegistry.get(type)
                .map(h -> h.load(conditionId))
                .orElse(null);
    }

    private AutoresponderRuleConditionEntity toConditionEntity(String ruleId,
                                                               PolicyRuleConditionItem item,
                                                               int sortOrder,
                                                               boolean exception)
    {
        // A null condition type is stored as a null column; otherwise its getValue form is stored,
        // which fromValue reads back.
        return new AutoresponderRuleConditionEntity(
                item.getId(),
                ruleId,
                Objects.isNull(item.getConditionType()) ? null : item.getConditionType().getValue(),
                sortOrder,
                exception);
    }

    private PolicyRuleScheduleEntryItem toScheduleEntryItem(AutoresponderRuleScheduleEntryEntity e) {
        // Dates and times are stored as their toString text, which LocalDate.parse and
        // LocalTime.parse read back; a null column stays null.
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

    private AutoresponderRuleScheduleEntryEntity toScheduleEntryEntity(String ruleId,
                                                                       PolicyRuleScheduleEntryItem item,
                                                                       int sortOrder)
    {
        // Pattern and week days are turned into text by the item's own value methods, and
        // parsePattern and parseWeekDays read them back.
        return new AutoresponderRuleScheduleEntryEntity(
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
