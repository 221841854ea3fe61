package msh.lib.base.dispatcher;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import msh.lib.base.dispatcher.iface.IDispatchCmd;
import msh.lib.base.dispatcher.iface.IDispatchListener;

/**
 * Implementation of routines used to dispatch messages according Observer pattern
 *
 */
public class CommandsDispatcher {

	/**
	 * Instance
	 */
	private static CommandsDispatcher instance = null;
	/**
	 * List of handlers
	 */
	private final List<IDispatchListener> listeners = new CopyOnWriteArrayList<>(); 

	/**
	 * Constructor
	 */
	protected CommandsDispatcher() {
		super();
	}
	
	/**
	 * Get the lazy instance of the dispatcher
	 * 
	 * @return {@link CommandsDispatcher}
	 */
	public static CommandsDispatcher getInstance() {
		if (Objects.isNull(instance)) {
			instance = new CommandsDispatcher();
		}
		return instance;
	}
	
	/**
	 * Register handler
	 * 
	 * @param listener {@link IDispatchListener} listener
	 */
	public void registerHandler(final IDispatchListener listener) {
		// The same listener added twice receives each command twice. Unregistering removes only
		// one occurrence.
		listeners.add(listener);		
	}
	
	/**
	 * Unregister handler
	 * 
	 * @param listener {@link IDispatchListener} listener
	 */
	public void unregisterHandler(final IDispatchListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Send a command
	 * 
	 * @param cmd {@link IDispatchCmd} command
	 * @throws Exception if happen
	 */
	public void sendCommand(final IDispatchCmd cmd) throws Exception {
		
		if (Objects.isNull(cmd)) {
			return;
		}
		
		// CopyOnWriteArrayList iterates a snapshot, so listeners may register or unregister during
		// dispatch without a ConcurrentModificationException.
		for (IDispatchListener listener: listeners) {
			// Skips listeners removed from the live list after the snapshot was taken. An
			// exception from one listener stops delivery to the rest and propagates.
			if (listeners.contains(listener)) {
				// call the listener
				listener.invoke(cmd);
			}
		}
	}
}
