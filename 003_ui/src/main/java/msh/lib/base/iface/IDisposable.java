package msh.lib.base.iface;

/**
 * An object that frees its resources when it is no longer used
 *
 */
public interface IDisposable {

	void dispose();
}
