/*
 * Checks small rules of the rule model: an empty action list has no first action, headers are
 * looked up by name, and disclaimer and autoresponder rules each hold one action built from their
 * settings.
 */
package msh.app.lib;

import static org.assertj.core.api.Assertions.assertThat;

import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.AddDisclaimerActionDesc;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.settings.disclaimerrules.DisclaimerRule;

import org.junit.jupiter.api.Test;

class RuleModelTest {

	@Test
	void emptyActionsHaveNoFirstAndStampHeaderIsFoundInAnyCase() {
		assertThat(new ActionDescCollection().getFirst()).isNull();

		MimeHeaderCollection headers = new MimeHeaderCollection();
		// The header is added with a lower-case name and found through the Header constant, so
		// lookup is expected to ignore case.
		headers.add(MimeHeader.of("x-msh-type", "autoreply"));
		assertThat(headers.getHeader(Header.X_MSH_TYPE).getValue()).isEqualTo("autoreply");
		// An absent header gives null rather than an exception.
		assertThat(headers.getHeader(Header.SUBJECT)).isNull();
	}

	@Test
	void templateRulesCarryTheirOneAction() {
		DisclaimerRule disclaimer = new DisclaimerRule("d");
		// setTemplate is expected to build the rule's AddDisclaimerActionDesc from the template id
		// and the position.
		disclaimer.setTemplate(new TemplateReqDesc("t1", EncodingConvertType.ENCODING_FROM_MESSAGE),
				DisclaimerPositionType.TOP);
		assertThat(disclaimer.getActions().getFirst()).isInstanceOfSatisfying(AddDisclaimerActionDesc.class,
				action -> {
					assertThat(action.getTemplateId()).isEqualTo("t1");
					assertThat(action.getPositionType()).isEqualTo(DisclaimerPositionType.TOP);
				});

		AutoreplyMessageActionDesc autoreply = new AutoreplyMessageActionDesc();
		AutoresponderRule autoresponder = new AutoresponderRule("a");
		autoresponder.setAutoreplyMessageAction(autoreply);
		// The id is set after the action was attached and the action still reports it, so setId is
		// expected to pass the id on to the action it holds.
		autoresponder.setId("rule-1");
		assertThat(autoresponder.getActions()).containsExactly(autoreply);
		assertThat(autoreply.getActionRuleId()).isEqualTo("rule-1");
	}
}
