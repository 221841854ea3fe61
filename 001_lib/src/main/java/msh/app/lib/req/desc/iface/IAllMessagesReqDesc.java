/*
 * Adds no settings to IReqDesc; its handler is picked by this type alone.
 */
package msh.app.lib.req.desc.iface;

import msh.app.lib.req.iface.IReqDesc;

public interface IAllMessagesReqDesc extends IReqDesc
{
}
