/*
 * Holds access-control users as a list. The copy constructor clones each user one by one into the
 * new list, and users' credentials can be found by exact login.
 */
package msh.app.lib.ac;

import java.util.ArrayList;

import msh.lib.base.ac.iface.IAccessControlUser;
import msh.lib.base.ac.iface.IAccessControlUsers;
import msh.lib.base.iface.IUserCredentials;

public class AccessControlUsers extends ArrayList<IAccessControlUser> implements IAccessControlUsers {

	private static final long serialVersionUID = 2047184920106323147L;

	public AccessControlUsers() {
		super();
	}
	
	public AccessControlUsers(IAccessControlUsers oth) throws CloneNotSupportedException {
		for (IAccessControlUser user : oth) {
			this.add((IAccessControlUser) user.clone());
		}
	}
	
	@Override
	public synchronized IAccessControlUsers  clone() {
		try {
			return new AccessControlUsers(this);
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public IUserCredentials getUserCredentials(String login) {
		for (IAccessControlUser user: this) {
			IUserCredentials cred = user.getCredentials();
			// The comparison is case-sensitive. Null is returned when no user has that login.
			if (cred.getLogin().compareTo(login) == 0)
				return cred;
		}
		return null;
	}
}
