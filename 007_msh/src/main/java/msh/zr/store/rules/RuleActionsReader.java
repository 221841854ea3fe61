/*
 * Reads the ordered action list of one policy rule. A left join pairs each policy_rule_actions row
 * with its details payload. ActionDataMapper decodes each payload according to the action type,
 * and toMilterDesc turns the result into an action description.
 */
package msh.zr.store.rules;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.action.desc.ActionDescCollection;
import msh.zr.store.SettingsReadException;
import msh.zr.store.rules.actions.ActionDataMapper;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;

@Slf4j
@RequiredArgsConstructor
public class RuleActionsReader {

    private final DataSource dataSource;
    private final ObjectMapper objectMapper;

    /**
     * Because of the left join, an action with several detail rows produces one result row, and so
     * possibly one description, for each detail row.
     */
    public ActionDescCollection read(String ruleId) {
        ActionDescCollection collection = new ActionDescCollection();
        String sql = "SELECT a.action_type AS action_type, d.payload AS payload "
                + "FROM policy_rule_actions a "
                + "LEFT JOIN policy_rule_action_details d ON d.action_id = a.id "
                + "WHERE a.rule_id = ? ORDER BY a.sort_order ASC";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ruleId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // A details row whose payload column is NULL is skipped the same way as a
                    // missing details row.
                    String payload = rs.getString("payload");
                    // actions without a details row are skipped
                    if (Objects.isNull(payload)) {
                        continue;
                    }
                    PolicyRuleActionType type = PolicyRuleActionType.fromValue(rs.getString("action_type"));
                    PolicyRuleActionData data = ActionDataMapper.fromPayload(type, payload, objectMapper);
                    // A null mapping result drops the action without logging, while a SQLException
                    // aborts the whole read as SettingsReadException.
                    if (Objects.nonNull(data)) {
                        collection.add(data.toMilterDesc());
                    }
                }
            }
            return collection;
        } catch (SQLException e) {
            throw new SettingsReadException(e);
        }
    }
}
