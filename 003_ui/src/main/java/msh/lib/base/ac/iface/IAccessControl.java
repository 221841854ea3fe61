package msh.lib.base.ac.iface;

/**
 * Access control settings of the application
 *
 */
public interface IAccessControl {

	/**
	 * Whether access control is switched on
	 */
	boolean isEnabled();
}
