package msh.app.lib.action.iface;

import java.util.List;

/**
 * Ordered list of rules-tree nodes.
 */
public interface IActionDescCollection extends List<IActionDesc> {
	IActionDesc getAt(int index);
}
