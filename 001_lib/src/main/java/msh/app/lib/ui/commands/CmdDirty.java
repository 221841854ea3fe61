package msh.app.lib.ui.commands;

import msh.lib.base.dispatcher.iface.IDispatchCmd;
import msh.lib.base.iface.IServerDesc;

/**
 * Published when the settings of a server are changed and not yet applied.
 */
public record CmdDirty(IServerDesc serverDesc) implements IDispatchCmd {
}
