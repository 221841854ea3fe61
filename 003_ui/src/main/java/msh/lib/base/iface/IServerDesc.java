package msh.lib.base.iface;

/**
 * A server that the application is connected to
 *
 */
public interface IServerDesc {

	/**
	 * Gets the credentials the server was connected with
	 */
	IUserCredentials getUserCredentials();
}
