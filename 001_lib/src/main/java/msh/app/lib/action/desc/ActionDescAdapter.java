package msh.app.lib.action.desc;

import java.io.Serial;

import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.IActionDescCollection;

/**
 * Base of the action descriptors: a plain action is always active and has no child nodes.
 */
public abstract class ActionDescAdapter implements IActionDesc, Cloneable {

	@Serial
	private static final long serialVersionUID = 1793648307215960215L;

	protected ActionDescAdapter() {
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public IActionDescCollection getActions() {
		return null;
	}

	@Override
	public ActionDescAdapter clone() throws CloneNotSupportedException {
		return (ActionDescAdapter) super.clone();
	}
}
