/*
 * Builds the signature rule set in two phases: readRows runs one query over signature_rules and
 * copies every row into a Row record, closing its connection, and only then does toRule turn each
 * Row into a SignatureRule. toRule calls the conditions reader twice (conditions side, then
 * exceptions side) and the scheduler reader once, and each of those calls opens its own
 * connection. Rules are added to the action collection in the same sort_order as the rows, and any
 * SettingsReadException propagates out of read without a partial result.
 */
package msh.zr.store.rules;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.EncodingConvertType;
import msh.app.lib.TemplatePosition;
import msh.app.lib.TemplatePositionType;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.settings.signaturerules.SignatureRule;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.zr.store.SettingsReadException;

/**
 * Reads the Signature rules directly from {@code signature_rules} into a {@link SignatureRules}
 * (both conditions and exceptions are read from {@code signature_rule_conditions}). Each
 * sub-feature is read by an injected collaborator against the matching table:
 * {@link RuleConditionsReader} for conditions/exceptions and {@link RuleSchedulerReader} for the
 * schedule.
 */
@Slf4j
@RequiredArgsConstructor
public class SignatureRulesReader {

    /**
     * Conditions and exceptions share this one table; the boolean passed by toRule selects rows by
     * is_exception.
     */
    static final String CONDITIONS_TABLE = "signature_rule_conditions";
    static final String SCHEDULE_TABLE = "signature_rule_schedule_entries";

    private final DataSource dataSource;
    private final RuleConditionsReader conditionsReader;
    private final RuleSchedulerReader schedulerReader;

    /**
     * Reads all signature rules into a {@link SignatureRules}, ordered by {@code sort_order}.
     *
     * @return the assembled signature rules collection
     * @throws SettingsReadException when {@code SQL} access fails
     */
    public SignatureRules read() {
        SignatureRules rules = new SignatureRules();
        ActionDescCollection actionDescCollection = new ActionDescCollection();
        // readRows has already returned and released its connection here, so the per-rule queries
        // run after the outer result set is closed rather than while it is still open.
        readRows().forEach(row -> actionDescCollection.add(toRule(row)));
        rules.setActions(actionDescCollection);
        return rules;
    }

    private SignatureRule toRule(Row row) {
        SignatureRule rule = new SignatureRule(row.name());
        rule.setId(row.id());
        rule.setActive(row.active());
        rule.setActionDescription(row.description());
        // false selects the conditions side; a match mode of exactly "any-met" gives ANY, while
        // any other value, null included, gives ALL.
        rule.setConditions(conditionsReader
                .read(CONDITIONS_TABLE, row.id(), false, row.conditionMatchMode()));
        rule.setExceptions(conditionsReader
                .read(CONDITIONS_TABLE, row.id(), true, row.exceptionMatchMode()));
        // The template always uses the message's own encoding, and the stored position type is
        // parsed with REGEX passed as the fallback.
        rule.setTemplate(new TemplateReqDesc(row.templateId(), EncodingConvertType.ENCODING_FROM_MESSAGE),
                new TemplatePosition(TemplatePositionType
                        .fromString(row.positionType(), TemplatePositionType.REGEX),
                        row.positionValue()));
        // A null or blank time_zone on the row is replaced by the default time zone inside the
        // scheduler reader.
        rule.setScheduler(schedulerReader.read(SCHEDULE_TABLE, row.id(),
                row.alwaysOn(), row.timeZone()));
        return rule;
    }

    private List<Row> readRows() {
        List<Row> rows = new ArrayList<>();
        String sql = "SELECT id, active, name, description, template_id, condition_match_mode,"
                + " exception_match_mode, always_on, time_zone, position_type, position_value"
                + " FROM signature_rules ORDER BY sort_order ASC";
        try (var connection = dataSource.getConnection();
                var statement = connection.prepareStatement(sql);
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // Flags are stored as integers and only 1 counts as true, so 0, 2 or SQL NULL
                // (getInt returns 0 for NULL) all read as false.
                rows.add(new Row(
                        rs.getString("id"),
                        rs.getInt("active") == 1,
                        rs.getString("name"),
                        rs.getString("description"),
                        rs.getString("template_id"),
                        rs.getString("condition_match_mode"),
                        rs.getString("exception_match_mode"),
                        rs.getInt("always_on") == 1,
                        rs.getString("time_zone"),
                        rs.getString("position_type"),
                        rs.getString("position_value")));
            }
        } catch (SQLException e) {
            throw new SettingsReadException(e);
        }
        return rows;
    }

    /**
     * Holds the raw column values so that rule assembly can happen after the row query's
     * connection is closed.
     */
    private record Row(String id, boolean active, String name, String description,
            String templateId, String conditionMatchMode, String exceptionMatchMode,
            boolean alwaysOn, String timeZone, String positionType, String positionValue) {
    }
}
