/*
 * Loads every autoresponder rule from the autoresponder_rules table, in sort_order, and turns each
 * into an AutoresponderRule inside one AutoresponderRules container. readRows first copies all
 * columns into Row records and closes its connection. Only then does toRule run for each row,
 * calling the shared condition and schedule readers and running its own header query, so each of
 * those lookups opens its own connection rather than nesting inside the outer result set. Text
 * columns holding enum names go through tolerant parsers that fall back to a fixed default. The
 * attachments column is decoded as JSON with the injected ObjectMapper.
 */
package msh.zr.store.rules;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.FileCollection;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.protector.MessageCountProtectionReqDesc;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.lib.base.IntervalUnitType;
import msh.zr.store.SettingsReadException;
import msh.zr.store.rules.actions.AttachmentEntry;

@Slf4j
@RequiredArgsConstructor
public class AutoresponderRulesReader {

    /**
     * Passed by name, together with the rule id, to the shared condition and schedule readers,
     * which the disclaimer and policy readers also call with their own table names.
     */
    static final String CONDITIONS_TABLE = "autoresponder_rule_conditions";
    static final String SCHEDULE_TABLE = "autoresponder_rule_schedule_entries";

    private final DataSource dataSource;
    private final RuleConditionsReader conditionsReader;
    private final RuleSchedulerReader schedulerReader;
    private final ObjectMapper objectMapper;

    /**
     * Builds a fresh container on every call and caches nothing, so each call queries the database
     * again. An empty table yields a container with an empty action collection, and any
     * SQLException surfaces as SettingsReadException.
     */
    public AutoresponderRules read() {
        AutoresponderRules rules = new AutoresponderRules();
        ActionDescCollection actions = new ActionDescCollection();
        for (Row row : readRows()) {
            actions.add(toRule(row));
        }
        rules.setActions(actions);
        return rules;
    }

    /**
     * Conditions and exceptions come from the same table and rule id. They differ only in the
     * boolean flag and in which match mode column is passed, so swapping either argument would
     * cross the two sets.
     */
    private AutoresponderRule toRule(Row row) {
        AutoresponderRule rule = new AutoresponderRule(row.name());
        rule.setId(row.id());
        rule.setActive(row.active());
        rule.setActionDescription(row.description());
        rule.setConditions(conditionsReader.read(CONDITIONS_TABLE, row.id(), false, row.conditionMatchMode()));
        rule.setExceptions(conditionsReader.read(CONDITIONS_TABLE, row.id(), true, row.exceptionMatchMode()));
        rule.setScheduler(schedulerReader.read(SCHEDULE_TABLE, row.id(), row.alwaysOn(), row.timeZone()));
        rule.setAutoreplyMessageAction(toAutoreply(row));
        return rule;
    }

    /**
     * Each enum-typed field is parsed with a fallback default, so a null or unrecognised column
     * value never aborts the rule; for example, a null protection_per gives a protection limit
     * counted per DAY. Reading the headers costs one extra query per rule.
     */
    private AutoreplyMessageActionDesc toAutoreply(Row row) {
        AutoreplyMessageActionDesc desc = new AutoreplyMessageActionDesc();
        desc.setTemplateId(row.templateId());
        desc.setFormat(format(row.format()));
        desc.setSubjectUseType(subjectUseType(row.subjectUseType()));
        desc.setSubjectPrepend(row.subjectPrepend());
        desc.setSubjectThis(row.subjectThis());
        desc.setOriginalMessageAttach(originalMessageAttach(row.originalMessageAttach()));
        desc.setAutoreplySenderIsFrom(senderIsFrom(row.senderIsFrom()));
        desc.setAutoreplySenderFromEmailAddress(row.senderFromEmail());
        desc.setAutoreplySendSeveral(sendSeveral(row.sendSeveral()));
        desc.setAutoreplySendOneEmailAddress(row.sendOneEmail());
        desc.setProtection(new MessageCountProtectionReqDesc(
                row.protectionEnabled(), row.protectionMax(), row.protectionInterval(), intervalUnit(row.protectionPer())));
        desc.setHeaders(readHeaders(row.id()));
        desc.setAttachments(parseAttachments(row.attachments()));
        return desc;
    }

    /**
     * A null or blank payload yields an empty collection. Any exception, including malformed JSON,
     * is logged and swallowed. If readValue fails, nothing has been added; if toMilterFile fails
     * partway, the entries converted before it stay, so the rule still loads with fewer
     * attachments or none.
     */
    private FileCollection parseAttachments(String json) {
        FileCollection files = new FileCollection();
        if (Objects.isNull(json) || json.isBlank()) {
            return files;
        }
        try {
            List<AttachmentEntry> entries = objectMapper.readValue(json, new TypeReference<List<AttachmentEntry>>() {});
            entries.stream().map(AttachmentEntry::toMilterFile).forEach(files::add);
        } catch (Exception e) {
            log.error("Cannot parse autoresponder attachments payload.", e);
        }
        return files;
    }

    private MimeHeaderCollection readHeaders(String ruleId) {
        MimeHeaderCollection headers = new MimeHeaderCollection();
        // sort_order keeps the headers in their configured sequence; a rule with no header rows
        // gets an empty collection.
        String sql = "SELECT name, value FROM autoresponder_rule_headers WHERE rule_id = ? ORDER BY sort_order ASC";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ruleId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    headers.add(MimeHeader.of(rs.getString("name"), rs.getString("value")));
                }
            }
            return headers;
        } catch (SQLException e) {
            // The method declares no checked exception, so SettingsReadException must be
            // unchecked, and it aborts the whole read call.
            throw new SettingsReadException(e);
        }
    }

    /**
     * All rows are built into the list before the connection closes, which lets the caller issue
     * more queries per rule without holding this result set open.
     */
    private List<Row> readRows() {
        List<Row> rows = new ArrayList<>();
        String sql = "SELECT id, active, name, description, template_id, format, subject_use_type, "
                + "subject_prepend, subject_this, original_message_attach, sender_is_from, sender_from_email, "
                + "send_several, send_one_email, condition_match_mode, exception_match_mode, always_on, time_zone, "
                + "protection_enabled, protection_max, protection_interval, protection_per, attachments "
                + "FROM autoresponder_rules ORDER BY sort_order ASC";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // A flag is true only for the exact value 1, so a stored 2 reads as false. getInt
                // maps SQL NULL to 0, so a NULL active, always_on or protection_enabled gives
                // false and a NULL protection_max or protection_interval gives 0. Most arguments
                // are Strings, so a swap would still compile; their order must match the Row
                // components.
                rows.add(new Row(
                        rs.getString("id"),
                        rs.getInt("active") == 1,
                        rs.getString("name"),
                        rs.getString("description"),
                        rs.getString("template_id"),
                        rs.getString("format"),
                        rs.getString("subject_use_type"),
                        rs.getString("subject_prepend"),
                        rs.getString("subject_this"),
                        rs.getString("original_message_attach"),
                        rs.getString("sender_is_from"),
                        rs.getString("sender_from_email"),
                        rs.getString("send_several"),
                        rs.getString("send_one_email"),
                        rs.getString("condition_match_mode"),
                        rs.getString("exception_match_mode"),
                        rs.getInt("always_on") == 1,
                        rs.getString("time_zone"),
                        rs.getInt("protection_enabled") == 1,
                        rs.getInt("protection_max"),
                        rs.getInt("protection_interval"),
                        rs.getString("protection_per"),
                        rs.getString("attachments")
                ));
            }
            return rows;
        } catch (SQLException e) {
            throw new SettingsReadException(e);
        }
    }

    /**
     * valueOf needs the exact constant name, so null or any other text, such as "HTML " with a
     * trailing space, falls back to HTML. The parsers below follow the same pattern, each with its
     * own field's default.
     */
    private ContentFormatType format(String value) {
        try {
            return value == null ? ContentFormatType.HTML : ContentFormatType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return ContentFormatType.HTML;
        }
    }

    private AutoreplySubjectUseType subjectUseType(String value) {
        try {
            return value == null ? AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT :
                    AutoreplySubjectUseType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT;
        }
    }

    private OriginalMessageAttachType originalMessageAttach(String value) {
        try {
            return value == null ? OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL :
                    OriginalMessageAttachType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL;
        }
    }

    private AutoreplySenderIsFromType senderIsFrom(String value) {
        try {
            return value == null ? AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT :
                    AutoreplySenderIsFromType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT;
        }
    }

    private AutoreplySendSeveralType sendSeveral(String value) {
        try {
            return Objects.isNull(value) ? AutoreplySendSeveralType.SEND_SEVERAL :
                    AutoreplySendSeveralType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return AutoreplySendSeveralType.SEND_SEVERAL;
        }
    }

    private IntervalUnitType intervalUnit(String value) {
        try {
            return value == null ? IntervalUnitType.DAY : IntervalUnitType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return IntervalUnitType.DAY;
        }
    }

    /**
     * Flat copy of one autoresponder_rules result row; enum-typed columns stay raw strings until
     * toAutoreply parses them.
     */
    private record Row(
            String id,
            boolean active,
            String name,
            String description,
            String templateId,
            String format,
            String subjectUseType,
            String subjectPrepend,
            String subjectThis,
            String originalMessageAttach,
            String senderIsFrom,
            String senderFromEmail,
            String sendSeveral,
            String sendOneEmail,
            String conditionMatchMode,
            String exceptionMatchMode,
            boolean alwaysOn,
            String timeZone,
            boolean protectionEnabled,
            int protectionMax,
            int protectionInterval,
            String protectionPer,
            String attachments
    ) {}
}
