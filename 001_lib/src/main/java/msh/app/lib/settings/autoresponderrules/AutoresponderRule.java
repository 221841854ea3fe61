/*
 * Describes an autoresponder rule that carries one autoreply action and keeps that action's rule
 * id in step with its own. setId pushes a new id into an action that is already attached, and
 * attaching an action copies the current id in, so either order of calls works.
 */
package msh.app.lib.settings.autoresponderrules;

import java.io.Serial;

import lombok.Getter;

import msh.app.lib.Rule;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;

/**
 * An autoresponder rule: its one action sends the autoreply, which carries the rule's id.
 */
@Getter
public class AutoresponderRule extends Rule {

	@Serial
	private static final long serialVersionUID = 7709134815528946153L;

	private AutoreplyMessageActionDesc autoreplyMessageAction;

	public AutoresponderRule(String name) {
		super(name);
	}

	@Override
	public void setId(String id) {
		super.setId(id);
		if (autoreplyMessageAction != null) {
			autoreplyMessageAction.setActionRuleId(id);
		}
	}

	public void setAutoreplyMessageAction(AutoreplyMessageActionDesc autoreplyMessageAction) {
		this.autoreplyMessageAction = autoreplyMessageAction;
		autoreplyMessageAction.setActionRuleId(getId());
		// A fresh collection replaces any earlier actions rather than adding to them.
		ActionDescCollection actions = new ActionDescCollection();
		actions.add(autoreplyMessageAction);
		setActions(actions);
	}
}
