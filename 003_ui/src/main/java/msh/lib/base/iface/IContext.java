package msh.lib.base.iface;

/**
 * Holds the services and values of a program or of one message, keyed by their class
 *
 */
public interface IContext {

	/**
	 * Gets the value stored under a class
	 *
	 * @param key - the class the value is stored under
	 * @return the value, or null when none is stored
	 */
	<T> T get(Class<T> key);

	/**
	 * Gets the value stored under a class, typed as that class
	 *
	 * @param key - the class the value is stored under
	 * @return the value, or null when none is stored
	 */
	<T> T getAs(Class<T> key);

	/**
	 * Stores a value under a class, replacing the one stored before
	 *
	 * @param key   - the class to store the value under
	 * @param value - the value
	 */
	<T> void put(Class<T> key, T value);
}
