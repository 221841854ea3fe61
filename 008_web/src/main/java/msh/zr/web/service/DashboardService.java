/*
 * Builds the dashboard figures by asking each rule, template, attribute and user service for its
 * list and turning those lists into totals and active counts inside one DashboardSummary. Policy
 * rules are gathered in two steps: the group list is fetched first, then each group's rules are
 * requested by its id and merged. So only rules under a returned group are counted. Signature,
 * disclaimer and autoresponder rules come from single list calls, and each list is counted once in
 * full and once filtered on isActive.
 */
package msh.zr.web.service;

import java.util.List;

import lombok.RequiredArgsConstructor;

import msh.zr.web.views.autoresponderrules.AutoresponderRuleItem;
import msh.zr.web.views.disclaimerrules.DisclaimerRuleItem;
import msh.zr.web.views.policyrules.PolicyRuleGroupItem;
import msh.zr.web.views.policyrules.PolicyRuleItem;
import msh.zr.web.views.signaturerules.SignatureRuleItem;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DashboardService {

    private final PolicyRulesService policyRulesService;
    private final SignatureRulesService signatureRulesService;
    private final DisclaimerRulesService disclaimerRulesService;
    private final AutoresponderRulesService autoresponderRulesService;
    private final TemplatesService templatesService;
    private final DomainAttributesService domainAttributesService;
    private final UserAttributesService userAttributesService;
    private final GroupAttributesService groupAttributesService;
    private final AppUserService appUserService;

    public DashboardSummary getSummary() {
        List<PolicyRuleGroupItem> groups = policyRulesService.getGroups();
        int policyGroups = groups.size();
        int policyGroupsActive = (int) groups.stream().filter(PolicyRuleGroupItem::isActive).count();

        // Makes one getRules call per group. With 3 groups holding 2, 0 and 5 rules, the merged
        // list has 7 entries and policyRulesActive counts only those flagged active.
        List<PolicyRuleItem> policyRules = groups.stream()
                .flatMap(group -> policyRulesService.getRules(group.getId()).stream())
                .toList();
        int policyRulesActive = (int) policyRules.stream().filter(PolicyRuleItem::isActive).count();

        List<SignatureRuleItem> signatures = signatureRulesService.getRules();
        List<DisclaimerRuleItem> disclaimers = disclaimerRulesService.getRules();
        List<AutoresponderRuleItem> autoresponders = autoresponderRulesService.getRules();

        // Every component is an int, so the compiler cannot catch swapped arguments. The order
        // here must match the record's declaration, pairing each total with its active count.
        return new DashboardSummary(
            policyGroups, policyGroupsActive,
            policyRules.size(), policyRulesActive,
            signatures.size(), (int) signatures.stream().filter(SignatureRuleItem::isActive).count(),
            disclaimers.size(), (int) disclaimers.stream().filter(DisclaimerRuleItem::isActive).count(),
            autoresponders.size(), (int) autoresponders.stream().filter(AutoresponderRuleItem::isActive).count(),
            templatesService.getTemplates().size(),
            domainAttributesService.listSummaries().size(),
            userAttributesService.list().size(),
            groupAttributesService.list().size(),
            appUserService.getUsers().size()
        );
    }
}
