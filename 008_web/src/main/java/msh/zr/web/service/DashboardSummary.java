/*
 * Immutable set of dashboard counts: for each rule kind a total followed by its active count, then
 * plain totals for templates, domains, directory entries and application users.
 */
package msh.zr.web.service;

public record DashboardSummary(
    int policyGroups,
    int policyGroupsActive,
    int policyRules,
    int policyRulesActive,
    int signatureRules,
    int signatureRulesActive,
    int disclaimerRules,
    int disclaimerRulesActive,
    int autoresponderRules,
    int autoresponderRulesActive,
    int templates,
    int domains,
    int directoryUsers,
    int directoryGroups,
    int applicationUsers
) {}
