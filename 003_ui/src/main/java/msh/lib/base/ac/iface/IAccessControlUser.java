package msh.lib.base.ac.iface;

import msh.lib.base.iface.IUserCredentials;

/**
 * A user that access control lets in
 *
 */
public interface IAccessControlUser extends Cloneable {

	IUserCredentials getCredentials();

	Object clone() throws CloneNotSupportedException;
}
