/*
 * A serializable list of directory domains, with a constructor that copies an existing collection
 * of domain records.
 */
package msh.app.lib.userattributes;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;

public class DomainAttributesList extends ArrayList<DomainAttributes> {

	@Serial
	private static final long serialVersionUID = -5120969838519541873L;

	public DomainAttributesList() {
		super();
	}

	public DomainAttributesList(Collection<DomainAttributes> domains) {
		super(domains);
	}
}
