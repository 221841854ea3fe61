/*
 * A list of action descriptors that also serves IActionDescCollection through index and
 * first-element access.
 */
package msh.app.lib.action.desc;

import java.io.Serial;
import java.util.ArrayList;

import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.IActionDescCollection;

public class ActionDescCollection extends ArrayList<IActionDesc> implements IActionDescCollection {

	@Serial
	private static final long serialVersionUID = -3786512096254412187L;

	@Override
	public IActionDesc getAt(int index) {
		// Delegates to get, so an index outside 0 to size()-1 throws IndexOutOfBoundsException and
		// does not return null.
		return get(index);
	}

	/**
	 * Null, not an exception, when the collection is empty.
	 */
	@Override
	public IActionDesc getFirst() {
		return isEmpty() ? null : get(0);
	}
}
