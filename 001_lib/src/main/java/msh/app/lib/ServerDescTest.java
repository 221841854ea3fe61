package msh.app.lib;

import msh.lib.base.ServerDesc;
import msh.lib.base.iface.IUserCredentials;

/**
 * A server that is used for tests only; the desktop console keeps it marked as such in its server list.
 */
public class ServerDescTest extends ServerDesc {

    public ServerDescTest(String address, int port, IUserCredentials userCredentials, boolean connected) {
        super(address, port, userCredentials, connected);
    }
}
