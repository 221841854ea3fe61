package msh.lib.base.iface;

/**
 * The servers known to the application
 *
 */
public interface IServerDescCollection extends Iterable<IServerDesc> {
}
