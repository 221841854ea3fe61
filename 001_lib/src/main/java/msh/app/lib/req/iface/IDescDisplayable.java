package msh.app.lib.req.iface;

import msh.lib.base.iface.IContext;

/**
 * A descriptor that names and describes itself in the rule tables.
 */
public interface IDescDisplayable {

	String getDisplayName();

	/**
	 * The settings as HTML.
	 */
	String getDisplayValue(IContext context);

	/**
	 * The name for the given place of display; the plain display name unless a descriptor has
	 * another.
	 */
	default String getDisplayNameUI(String type) {
		return getDisplayName();
	}
}
