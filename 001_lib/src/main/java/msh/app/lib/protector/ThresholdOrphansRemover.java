package msh.app.lib.protector;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import msh.app.lib.Rule;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.lib.base.iface.IContext;

/**
 * Drops the threshold entries of rules that no longer exist. The autoreply protection
 * ("&lt;rule id&gt;-autoreply-&lt;address&gt;") and the message-count conditions
 * ("&lt;rule id&gt;-messagecount-&lt;kind&gt;-&lt;address&gt;") both key their entries by the rule's id.
 */
public class ThresholdOrphansRemover {

    private final IContext context;

    public ThresholdOrphansRemover(IContext context) {
        this.context = context;
    }

    /**
     * Removes from the entries, and returns them, those whose id starts with the id of no rule of
     * the current settings; without settings nothing is removed.
     */
    public ThresholdEntries removeOrphans(ThresholdEntries entries) {
        Optional<IPostfixMilterSettings> settings = Optional
                .ofNullable(context.getAs(IPostfixMilterSettingsProvider.class))
                .map(IPostfixMilterSettingsProvider::get);
        if (settings.isEmpty()) {
            return entries;
        }
        Set<String> ruleIds = new HashSet<>();
        Stream.of(settings.get().getPolicyRules(), settings.get().getAutoresponderRules(),
                        settings.get().getSignatureRules(), settings.get().getDisclaimerRules())
                .forEach(rules -> collectRuleIds(rules, ruleIds));
        entries.removeIf(entry -> ruleIds.stream().noneMatch(id -> entry.getId().startsWith(id + "-")));
        return entries;
    }

    private static void collectRuleIds(IActionDesc node, Set<String> ruleIds) {
        if (node instanceof Rule rule && Objects.nonNull(rule.getId())) {
            ruleIds.add(rule.getId());
        }
        if (node != null && node.getActions() != null) {
            node.getActions().forEach(child -> collectRuleIds(child, ruleIds));
        }
    }
}
