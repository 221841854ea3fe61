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

	String getAddress();

	int getPort();

	String getId();

	void setId(String id);

	/**
	 * Gets the value the application keeps with the server, e.g. whether it was connected
	 */
	Object getCustomValue();
}
