/*
 * Loads disclaimer rules from disclaimer_rules in sort_order into a DisclaimerRules container, one
 * DisclaimerRule per row. readRows buffers all rows and closes its connection before toRule calls
 * the shared condition and schedule readers with this reader's own table names, so those lookups
 * never run inside the open result set.
 */
package msh.zr.store.rules;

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

import msh.app.lib.DisclaimerPositionType;
import msh.app.lib.EncodingConvertType;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.req.desc.DisclaimerNoDuplicatesDesc;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.settings.disclaimerrules.DisclaimerRule;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.zr.store.SettingsReadException;

@Slf4j
@RequiredArgsConstructor
public class DisclaimerRulesReader {

    static final String CONDITIONS_TABLE = "disclaimer_rule_conditions";
    static final String SCHEDULE_TABLE = "disclaimer_rule_schedule_entries";

    private final DataSource dataSource;
    private final RuleConditionsReader conditionsReader;
    private final RuleSchedulerReader schedulerReader;

    /**
     * Queries again on every call. An empty table gives a container with no actions, and a
     * SQLException surfaces as SettingsReadException.
     */
    public DisclaimerRules read() {
        DisclaimerRules rules = new DisclaimerRules();
        ActionDescCollection actions = new ActionDescCollection();
        for (Row row : readRows()) {
            actions.add(toRule(row));
        }
        rules.setActions(actions);
        return rules;
    }

    private DisclaimerRule toRule(Row row) {
        DisclaimerRule rule = new DisclaimerRule(row.name());
        rule.setId(row.id());
        rule.setActive(row.active());
        rule.setActionDescription(row.description());
        // Both calls read the same table for the same rule; only the boolean flag and the match
        // mode column select conditions or exceptions.
        rule.setConditions(conditionsReader.read(CONDITIONS_TABLE, row.id(), false, row.conditionMatchMode()));
        rule.setExceptions(conditionsReader.read(CONDITIONS_TABLE, row.id(), true, row.exceptionMatchMode()));
        // The template's encoding conversion is always ENCODING_FROM_MESSAGE; only the template id
        // and the position come from the row.
        rule.setTemplate(new TemplateReqDesc(row.templateId(), EncodingConvertType.ENCODING_FROM_MESSAGE),
                position(row.position()));
        // Duplicate suppression takes the enabled flag and the sensitivity as stored; a NULL
        // sensitivity arrives here as 0 because getInt maps SQL NULL to 0.
        rule.setDisclaimerNoDuplicates(new DisclaimerNoDuplicatesDesc(
                row.noDuplicatesEnabled(), row.noDuplicatesSensitivity()));
        rule.setScheduler(schedulerReader.read(SCHEDULE_TABLE, row.id(), row.alwaysOn(), row.timeZone()));
        return rule;
    }

    /**
     * Only null gets the BOTTOM default here; any non-null string, whatever its content, is left
     * to DisclaimerPositionType.fromString.
     */
    private DisclaimerPositionType position(String value) {
        return Objects.isNull(value) ? DisclaimerPositionType.BOTTOM : DisclaimerPositionType.fromString(value);
    }

    private List<Row> readRows() {
        List<Row> rows = new ArrayList<>();
        String sql = "SELECT id, active, name, description, template_id, position, condition_match_mode, "
                + "exception_match_mode, always_on, time_zone, no_duplicates_enabled, no_duplicates_sensitivity "
                + "FROM disclaimer_rules ORDER BY sort_order ASC";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // Boolean columns are true only when they hold exactly 1, so NULL, 0 or 2 all read
                // as false. The argument order must match the Row components.
                rows.add(new Row(
                        rs.getString("id"),
                        rs.getInt("active") == 1,
                        rs.getString("name"),
                        rs.getString("description"),
                        rs.getString("template_id"),
                        rs.getString("position"),
                        rs.getString("condition_match_mode"),
                        rs.getString("exception_match_mode"),
                        rs.getInt("always_on") == 1,
                        rs.getString("time_zone"),
                        rs.getInt("no_duplicates_enabled") == 1,
                        rs.getInt("no_duplicates_sensitivity")
                ));
            }
            return rows;
        } catch (SQLException e) {
            throw new SettingsReadException(e);
        }
    }

    /**
     * Raw copy of one disclaimer_rules row; position stays a string until toRule parses it.
     */
    private record Row(
            String id,
            boolean active,
            String name,
            String description,
            String templateId,
            String position,
            String conditionMatchMode,
            String exceptionMatchMode,
            boolean alwaysOn,
            String timeZone,
            boolean noDuplicatesEnabled,
            int noDuplicatesSensitivity
    ) {}
}
