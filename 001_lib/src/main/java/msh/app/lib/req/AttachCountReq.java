/*
 * Checks the number of attachments of the message against the descriptor's count with the
 * descriptor's comparison, and logs the count, the requirement and the result.
 */
package msh.app.lib.req;

import msh.app.lib.Message;
import msh.app.lib.helpers.CommonHelper;
import msh.app.lib.req.desc.iface.IAttachCountReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.iface.IContext;

/**
 * Requirement on the number of attachments.
 */
public class AttachCountReq extends ReqBase<IAttachCountReqDesc> {

    private final Message message;

    public AttachCountReq(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(IAttachCountReqDesc desc) {
        info("Attachments count requirement.");
        int count = message.getAttachmentCollection().size();
        info("Attachments: %d, required %s %d.", count, desc.getCompareType().toStringFull(), desc.getCount());
        // The attachment count is passed as the left-hand side and the descriptor's count as the
        // right-hand side, so the comparison reads as attachments-versus-limit.
        boolean matched = CommonHelper.checkLhsAndRhsByComparisonType(count, desc.getCount(), desc.getCompareType());
        info(matched ? "Match." : "Not match.");
        return matched;
    }
}
