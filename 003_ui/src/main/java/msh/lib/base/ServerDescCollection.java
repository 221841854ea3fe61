package msh.lib.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import msh.lib.base.iface.ICloneable;
import msh.lib.base.iface.IServerDesc;
import msh.lib.base.iface.IServerDescCollection;

/**
 * The servers known to the application, in the order they were added
 *
 */
public class ServerDescCollection implements IServerDescCollection {

	private final List<IServerDesc> servers = new ArrayList<>();

	/**
	 * Adds a server
	 *
	 * @param desc - the server, an {@link IServerDesc}
	 */
	public void add(final ICloneable desc) {
		servers.add((IServerDesc) desc);
	}

	@Override
	public Iterator<IServerDesc> iterator() {
		return servers.iterator();
	}
}
