/*
 * Loads policy rules as a two-level tree. A root PolicyRulesGroup named "root" holds one group per
 * policy_rule_groups row, and each group holds the Rule objects from policy_rules whose group_id
 * matches it; both levels are ordered by sort_order. readGroups buffers every group and closes its
 * connection before toGroup runs readRules for each group. Each rule then calls the shared
 * condition, action and schedule readers, so one read issues a group query, one rules query per
 * group, and the per-rule lookups.
 */
package msh.zr.store.rules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.Rule;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.NextActionDesc;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.zr.store.SettingsReadException;

@Slf4j
@RequiredArgsConstructor
public class PolicyRulesReader {

    static final String CONDITIONS_TABLE = "policy_rule_conditions";
    static final String SCHEDULE_TABLE = "policy_rule_schedule_entries";

    private final DataSource dataSource;
    private final RuleConditionsReader conditionsReader;
    private final RuleActionsReader actionsReader;
    private final RuleSchedulerReader schedulerReader;

    /**
     * Only the root's action list is filled here; its id, active flag and next action are not set.
     * A table with no groups yields a root with an empty list.
     */
    public PolicyRulesGroup read() {
        PolicyRulesGroup root = new PolicyRulesGroup("root");
        ActionDescCollection groups = new ActionDescCollection();
        for (GroupRow groupRow : readGroups()) {
            groups.add(toGroup(groupRow));
        }
        root.setActions(groups);
        return root;
    }

    private PolicyRulesGroup toGroup(GroupRow groupRow) {
        PolicyRulesGroup group = new PolicyRulesGroup(groupRow.name());
        group.setId(groupRow.id());
        group.setActive(groupRow.active());
        // Groups carry the same applied and not-applied continuation flags as rules, read from
        // their own columns.
        group.setNextAction(new NextActionDesc(groupRow.nextIfApplied(), groupRow.nextIfNotApplied()));
        ActionDescCollection rules = new ActionDescCollection();
        for (RuleRow ruleRow : readRules(groupRow.id())) {
            rules.add(toRule(ruleRow));
        }
        group.setActions(rules);
        return group;
    }

    /**
     * Unlike the autoresponder and disclaimer rules, a policy rule gets its action list from
     * RuleActionsReader, looked up by the rule id alone.
     */
    private Rule toRule(RuleRow ruleRow) {
        Rule rule = new Rule(ruleRow.name());
        rule.setId(ruleRow.id());
        rule.setActive(ruleRow.active());
        rule.setActionDescription(ruleRow.description());
        // Conditions and exceptions share one table and rule id and are told apart only by the
        // boolean flag and the match mode column passed.
        rule.setConditions(conditionsReader.read(CONDITIONS_TABLE, ruleRow.id(), false, ruleRow.conditionMatchMode()));
        rule.setExceptions(conditionsReader.read(CONDITIONS_TABLE, ruleRow.id(), true, ruleRow.exceptionMatchMode()));
        rule.setActions(actionsReader.read(ruleRow.id()));
        rule.setNextAction(new NextActionDesc(ruleRow.nextIfApplied(), ruleRow.nextIfNotApplied()));
        rule.setScheduler(schedulerReader.read(SCHEDULE_TABLE, ruleRow.id(), ruleRow.alwaysOn(), ruleRow.timeZone()));
        return rule;
    }

    private List<GroupRow> readGroups() {
        List<GroupRow> groups = new ArrayList<>();
        String sql = "SELECT id, name, active, next_if_applied, next_if_not_applied "
                + "FROM policy_rule_groups ORDER BY sort_order ASC";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                // Each flag is true only for the stored value 1; a NULL column reads as 0 through
                // getInt and so counts as false.
                groups.add(new GroupRow(rs.getString("id"),
                        rs.getString("name"),
                        rs.getInt("active") == 1,
                        rs.getInt("next_if_applied") == 1,
                        rs.getInt("next_if_not_applied") == 1));
            }
            return groups;
        } catch (SQLException e) {
            throw new SettingsReadException(e);
        }
    }

    /**
     * Opens its own connection per call. A group with no rules yields an empty list and so a group
     * with no actions.
     */
    private List<RuleRow> readRules(String groupId) {
        List<RuleRow> rules = new ArrayList<>();
        String sql = "SELECT id, name, active, description, condition_match_mode, exception_match_mode, "
                + "always_on, time_zone, next_if_applied, next_if_not_applied "
                + "FROM policy_rules WHERE group_id = ? ORDER BY sort_order ASC";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // The group id is bound as a statement parameter rather than joined into the SQL text.
            statement.setString(1, groupId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    rules.add(new RuleRow(rs.getString("id"),
                            rs.getString("name"),
                            rs.getInt("active") == 1,
                            rs.getString("description"),
                            rs.getString("condition_match_mode"),
                            rs.getString("exception_match_mode"),
                            rs.getInt("always_on") == 1,
                            rs.getString("time_zone"),
                            rs.getInt("next_if_applied") == 1,
                            rs.getInt("next_if_not_applied") == 1));
                }
            }
            return rules;
        } catch (SQLException e) {
            throw new SettingsReadException(e);
        }
    }

    /**
     * Raw copies of a group row and a rule row; rule rows keep no group_id, since readRules
     * already filters by it.
     */
    private record GroupRow(String id, String name, boolean active, boolean nextIfApplied, boolean nextIfNotApplied) {}

    private record RuleRow(
            String id,
            String name,
            boolean active,
            String description,
            String conditionMatchMode,
            String exceptionMatchMode,
            boolean alwaysOn,
            String timeZone,
            boolean nextIfApplied,
            boolean nextIfNotApplied
    ) {}
}
