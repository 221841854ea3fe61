/*
 * Holds the ordered signature rules in one action collection that starts empty instead of null.
 * The Lombok setter swaps in a whole new collection, and the action name is fixed.
 */
package msh.app.lib.settings.signaturerules;

import java.io.Serial;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.ActionDescAdapter;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.signaturerules.ISignatureRules;

/**
 * The signature rules in their order, each a {@link SignatureRule}.
 */
@Getter
@Setter
public class SignatureRules extends ActionDescAdapter implements ISignatureRules {

	@Serial
	private static final long serialVersionUID = 2817880134480L;

	private ActionDescCollection actions = new ActionDescCollection();

	@Override
	public String getActionName() {
		return "Signature Rules";
	}
}
