package msh.lib.ui.panel.datareq.iface;

import msh.lib.base.dispatcher.iface.IDispatchCmd;

/**
 * A data request or response that the DataDispatcher carries
 */
public interface IRequest extends IDispatchCmd
{
}
