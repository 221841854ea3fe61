package msh.lib.base.iface;

/**
 * Login of a user
 *
 */
public interface IUserCredentials {

	String getLogin();

	String getPassword();
}
