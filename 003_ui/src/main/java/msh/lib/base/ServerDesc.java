/*
 * Holds a server's address, port and credentials in final fields with Lombok getters; only the id
 * has a setter.
 */
package msh.lib.base;

import lombok.Getter;
import lombok.Setter;
import msh.lib.base.helpers.GuidHelper;
import msh.lib.base.iface.ICloneable;
import msh.lib.base.iface.IServerDesc;
import msh.lib.base.iface.IUserCredentials;

/**
 * A server the application connects to; its custom value tells whether it was connected
 *
 */
@Getter
public class ServerDesc implements IServerDesc, ICloneable {

	private final String address;

	private final int port;

	private final IUserCredentials userCredentials;

	/**
	 * Holds the connected flag boxed as a Boolean, so readers of getCustomValue must cast it.
	 */
	private final Object customValue;

	/**
	 * Each instance gets a fresh random 12-hex-digit id unless setId replaces it.
	 */
	@Setter
	private String id = GuidHelper.random12();

	public ServerDesc(final String address, final int port, final IUserCredentials userCredentials, final boolean connected) {
		this.address = address;
		this.port = port;
		this.userCredentials = userCredentials;
		this.customValue = connected;
	}
}
