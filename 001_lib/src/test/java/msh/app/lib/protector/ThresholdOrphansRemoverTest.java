/*
 * Checks that removing orphans keeps only the threshold entries whose id starts with the id of an
 * existing rule followed by a dash. Rules come from both the policy rules and the autoresponder
 * rules. The settings reach the remover through the context as an IPostfixMilterSettingsProvider,
 * with one policy rule nested in a group and one autoresponder rule.
 */
package msh.app.lib.protector;

import static org.assertj.core.api.Assertions.assertThat;

import msh.app.lib.Rule;
import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.protector.dto.ThresholdEntry;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.lib.base.ContextAdapter;

import org.junit.jupiter.api.Test;

class ThresholdOrphansRemoverTest {

	@Test
	void keepsTheCountsOfExistingRulesOnly() {
		Rule policyRule = new Rule("count");
		policyRule.setId("r1");
		PolicyRulesGroup group = new PolicyRulesGroup("g");
		group.getActions().add(policyRule);
		PolicyRulesGroup root = new PolicyRulesGroup("root");
		root.getActions().add(group);
		AutoresponderRule autoresponderRule = new AutoresponderRule("away");
		autoresponderRule.setId("r2");
		AutoresponderRules autoresponderRules = new AutoresponderRules();
		autoresponderRules.getActions().add(autoresponderRule);
		PostfixMilterSettings settings = new PostfixMilterSettings();
		settings.setPolicyRules(root);
		settings.setAutoresponderRules(autoresponderRules);
		ContextAdapter context = new ContextAdapter();
		// The provider is a lambda that returns the same settings object on every call.
		context.put(IPostfixMilterSettingsProvider.class, () -> settings);

		ThresholdEntries entries = new ThresholdEntries();
		entries.add(ThresholdEntry.builder().id("r1-messagecount-sender-a@x.org").build());
		entries.add(ThresholdEntry.builder().id("r2-autoreply-b@y.org").build());
		// r22 begins with the text r2 yet is expected to be removed, so the rule id must match the
		// whole part before the dash, not just a prefix. The entry for "deleted" matches no rule.
		entries.add(ThresholdEntry.builder().id("r22-autoreply-b@y.org").build());
		entries.add(ThresholdEntry.builder().id("deleted-autoreply-c@z.org").build());

		// The entries that remain keep their original order.
		assertThat(new ThresholdOrphansRemover(context).removeOrphans(entries))
				.extracting(ThresholdEntry::getId)
				.containsExactly("r1-messagecount-sender-a@x.org", "r2-autoreply-b@y.org");
	}
}
