/*
 * Holds the ordered autoresponder rules in one action collection that starts empty instead of
 * null. The Lombok setter swaps in a whole new collection, and the action name is fixed.
 */
package msh.app.lib.settings.autoresponderrules;

import java.io.Serial;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.ActionDescAdapter;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.autoresponderrules.IAutoresponderRules;

/**
 * The autoresponder rules in their order, each an {@link AutoresponderRule}.
 */
@Getter
@Setter
public class AutoresponderRules extends ActionDescAdapter implements IAutoresponderRules {

	@Serial
	private static final long serialVersionUID = 1240573039860L;

	private ActionDescCollection actions = new ActionDescCollection();

	@Override
	public String getActionName() {
		return "Autoresponder Rules";
	}
}
