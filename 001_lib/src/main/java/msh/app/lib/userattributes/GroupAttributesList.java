/*
 * A serializable list of directory groups. The second constructor copies the given collection's
 * elements in its iteration order.
 */
package msh.app.lib.userattributes;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;

public class GroupAttributesList extends ArrayList<GroupAttributes> {

	@Serial
	private static final long serialVersionUID = 8817450436719045313L;

	public GroupAttributesList() {
		super();
	}

	public GroupAttributesList(Collection<GroupAttributes> groups) {
		super(groups);
	}
}
