package msh.lib.base.dispatcher.iface;

/**
 * A command that a dispatcher hands to its listeners
 *
 */
public interface IDispatchCmd {
}
