/*
 * Compares the size of the whole message in bytes with the descriptor's value, converted to bytes
 * by its unit, using the descriptor's comparison.
 */
package msh.app.lib.req;

import msh.app.lib.Message;
import msh.app.lib.helpers.CommonHelper;
import msh.app.lib.req.desc.iface.IMessageSizeReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.iface.IContext;

/**
 * Requirement on the size of the whole message.
 */
public class MessageSizeReq extends ReqBase<IMessageSizeReqDesc> {

    private final Message message;

    public MessageSizeReq(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(IMessageSizeReqDesc desc) {
        info("Message size requirement.");
        long size = message.getSize();
        // The value is converted before the comparison because the message size is in bytes, while
        // the descriptor keeps its value in its own unit, which the log line shows.
        long limit = CommonHelper.recalculateBytes(desc.getValue(), desc.getSizeUnit());
        info("Message size: %d bytes, required %s %d %s.", size, desc.getCompareType().toStringFull(),
                desc.getValue(), desc.getSizeUnit());
        boolean matched = CommonHelper.checkLhsAndRhsByComparisonType(size, limit, desc.getCompareType());
        info(matched ? "Match." : "Not match.");
        return matched;
    }
}
