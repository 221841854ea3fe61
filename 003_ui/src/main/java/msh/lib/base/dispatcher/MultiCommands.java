package msh.lib.base.dispatcher;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import msh.lib.base.dispatcher.iface.ICmdHandler;
import msh.lib.base.exceptions.MshException;

/**
 * Dispatches each command to the handler registered for its class, or else for the nearest of its superclasses
 * and interfaces
 *
 * @param <T> - type of the commands
 */
public class MultiCommands<T> {

	private final Map<Class<?>, ICmdHandler<T>> handlers = new HashMap<>();

	/**
	 * Registers the handler of a class of commands, replacing the one registered before
	 */
	public void add(final Class<?> key, final ICmdHandler<T> handler) {
		handlers.put(key, handler);
	}

	/**
	 * Runs the handler of the command
	 *
	 * @return the handler's result
	 * @throws MshException when no handler is registered for the command's class, superclasses or interfaces
	 */
	public boolean invokeWithReturn(final T cmd) throws Exception {
		for (Class<?> c = cmd.getClass(); c != null; c = c.getSuperclass()) {
			ICmdHandler<T> handler = find(c);
			if (handler != null) {
				return handler.invoke(cmd);
			}
		}
		throw new MshException("No handler for " + cmd.getClass().getName());
	}

	/**
	 * The handler of the class, or else of its interfaces, nearest first
	 */
	private ICmdHandler<T> find(final Class<?> c) {
		Deque<Class<?>> queue = new ArrayDeque<>();
		queue.add(c);
		while (!queue.isEmpty()) {
			Class<?> current = queue.poll();
			ICmdHandler<T> handler = handlers.get(current);
			if (handler != null) {
				return handler;
			}
			queue.addAll(List.of(current.getInterfaces()));
		}
		return null;
	}
}
