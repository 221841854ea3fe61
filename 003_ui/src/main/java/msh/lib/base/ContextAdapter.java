/*
 * Keeps one value per class key in a map; get and put hold the object's lock, and getAs delegates
 * to get.
 */
package msh.lib.base;

import java.util.HashMap;
import java.util.Map;

import msh.lib.base.iface.IContext;

/**
 * Context backed by a map from class to value
 *
 */
public class ContextAdapter implements IContext {

	private final Map<Class<?>, Object> values = new HashMap<>();

	@Override
	public synchronized <T> T get(final Class<T> key) {
		// Class.cast returns null when no value is stored under the key.
		return key.cast(values.get(key));
	}

	@Override
	public <T> T getAs(final Class<T> key) {
		return get(key);
	}

	@Override
	public synchronized <T> void put(final Class<T> key, final T value) {
		values.put(key, value);
	}
}
