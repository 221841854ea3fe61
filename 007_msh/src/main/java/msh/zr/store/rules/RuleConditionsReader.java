package msh.zr.store.rules;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.req.ReqDescCollection;
import msh.zr.store.SettingsReadException;
import msh.zr.store.rules.conditions.ConditionDataMapper;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;

/**
 * Reads the condition rows of a single rule from the given conditions table and assembles them into an
 * {@link ReqDescCollection}, joining each row's per-type payload from {@code policy_rule_condition_details}
 * (via {@link ConditionDataMapper}) and converting it to its message-processing descriptor
 * ({@link PolicyRuleConditionData#toMilterDesc()}).
 * Conditions are taken from either the {@code conditions} or {@code exceptions} side depending on
 * {@code exception}; rows whose payload is absent yield no descriptor and are skipped.
 */
@Slf4j
@RequiredArgsConstructor
public class RuleConditionsReader {

    private final DataSource dataSource;
    private final ObjectMapper objectMapper;

    /**
     * Reads every condition of one rule (its {@code conditions} or {@code exceptions} side) into a
     * {@link ReqDescCollection}, applying the given match mode, skipping rows without a payload.
     *
     * @param conditionsTable  condition/exception table name
     * @param ruleId           rule id
     * @param exception        {@code true} to read the {@code exceptions} side, {@code false} for
     *                         {@code conditions}
     * @param matchMode        {@code "any-met"} for any; every other value means all
     * @return the rule's condition/exception collection
     * @throws SettingsReadException when {@code SQL} access fails
     */
    public ReqDescCollection read(String conditionsTable, String ruleId, boolean exception,
            String matchMode) {
        ReqDescCollection collection = new ReqDescCollection(toAnyOrAll(matchMode));

        // The LEFT JOIN keeps condition rows that have no details row; their payload comes back
        // null and is skipped in the loop.
        String sql = "SELECT c.condition_type AS condition_type, d.payload AS payload FROM "
                + conditionsTable
                + " c LEFT JOIN policy_rule_condition_details d ON d.condition_id = c.id"
                + " WHERE c.rule_id = ? AND c.is_exception = ? ORDER BY c.sort_order ASC";
        try (var connection = dataSource.getConnection();
                var statement = connection.prepareStatement(sql)) {
            statement.setString(1, ruleId);
            // The side is stored as an integer flag: 1 for exceptions, 0 for conditions.
            statement.setInt(2, exception ? 1 : 0);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    String payload = rs.getString("payload");
                    // A null payload means there was no details row. That condition adds nothing,
                    // so an all-null result yields an empty collection that still carries the
                    // match mode.
                    if (Objects.isNull(payload)) {
                        continue;
                    }
                    PolicyRuleConditionType type = PolicyRuleConditionType
                            .fromValue(rs.getString("condition_type"));
                    PolicyRuleConditionData data = ConditionDataMapper.fromPayload(type, payload,
                            objectMapper);
                    // A null result from the mapper is dropped in the same way.
                    if (Objects.nonNull(data)) {
                        collection.add(data.toMilterDesc());
                    }
                }
            }
        } catch (SQLException e) {
            // read declares no checked exceptions, so every SQL failure reaches callers as
            // SettingsReadException, and the partly built collection is discarded.
            throw new SettingsReadException(e);
        }
        return collection;
    }

    /**
     * Only the exact, case-sensitive "any-met" selects ANY. Null, blank or any other spelling,
     * such as "ANY-MET", falls back to ALL.
     */
    private AnyOrAllType toAnyOrAll(String matchMode) {
        return "any-met".equals(matchMode) ? AnyOrAllType.ANY : AnyOrAllType.ALL;
    }
}
