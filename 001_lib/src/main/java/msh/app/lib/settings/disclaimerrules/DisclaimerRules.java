/*
 * Holds the ordered disclaimer rules in one action collection that starts empty instead of null.
 * The Lombok setter replaces the whole collection, and the action name is fixed.
 */
package msh.app.lib.settings.disclaimerrules;

import java.io.Serial;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.ActionDescAdapter;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.disclaimerrules.IDisclaimerRules;

/**
 * The disclaimer rules in their order, each a {@link DisclaimerRule}.
 */
@Getter
@Setter
public class DisclaimerRules extends ActionDescAdapter implements IDisclaimerRules {

	@Serial
	private static final long serialVersionUID = 765189379200L;

	private ActionDescCollection actions = new ActionDescCollection();

	@Override
	public String getActionName() {
		return "Disclaimer Rules";
	}
}
