package msh.lib.base.dispatcher.iface;

/**
 * Handles the commands that a MultiCommands dispatches to it
 *
 * @param <T> - type of the commands
 */
public interface ICmdHandler<T> {

	/**
	 * Handles one command
	 *
	 * @param cmd - the command
	 * @return the result of the handler, e.g. whether a requirement matched
	 */
	boolean invoke(T cmd) throws Exception;
}
