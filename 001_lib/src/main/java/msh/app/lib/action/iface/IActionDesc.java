package msh.app.lib.action.iface;

import java.io.Serializable;

/**
 * One node of the rules tree: a single message action, or a rule set, group or rule that holds
 * further nodes in {@link #getActions()}.
 */
public interface IActionDesc extends Serializable {
	String getActionName();

	/**
	 * Inactive nodes are skipped while the actions of matching rules are collected.
	 */
	boolean isActive();

	/**
	 * The child nodes of a rule set, group or rule; null for a plain action.
	 */
	IActionDescCollection getActions();
}
