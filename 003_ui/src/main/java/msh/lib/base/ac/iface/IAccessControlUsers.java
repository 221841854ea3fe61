package msh.lib.base.ac.iface;

/**
 * The users that access control lets in
 *
 */
public interface IAccessControlUsers extends Iterable<IAccessControlUser>, Cloneable {

	IAccessControlUsers clone();
}
