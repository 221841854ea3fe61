package msh.lib.base.dispatcher.iface;

/**
 * Receives the commands of a dispatcher
 *
 */
public interface IDispatchListener {

	/**
	 * Handles one command
	 *
	 * @param cmd - the command
	 */
	void invoke(IDispatchCmd cmd) throws Exception;
}
