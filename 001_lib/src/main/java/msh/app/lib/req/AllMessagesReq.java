/*
 * Implements the all-messages condition: proceed writes two trace lines and returns true whatever
 * the descriptor holds.
 */
package msh.app.lib.req;

import msh.app.lib.Message;
import msh.app.lib.req.desc.iface.IAllMessagesReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.iface.IContext;

/**
 * Requirement met by every message.
 */
public class AllMessagesReq extends ReqBase<IAllMessagesReqDesc> {

    /**
     * The message is not stored, since the outcome never depends on it.
     */
    public AllMessagesReq(IContext context, Message message) {
        super(context);
    }

    @Override
    public boolean proceed(IAllMessagesReqDesc desc) {
        info("All messages requirement.");
        info("Match.");
        return true;
    }
}
