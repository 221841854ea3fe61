/*
 * Counts the recipients that the message lists in the descriptor's address fields, such as TO and
 * CC. The count is compared as the left-hand side with the descriptor's count, using its
 * comparison, and the fields, count and result are logged.
 */
package msh.app.lib.req;

import msh.app.lib.Message;
import msh.app.lib.helpers.CommonHelper;
import msh.app.lib.req.desc.iface.IMessageRecipientsCountReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.iface.IContext;

/**
 * Requirement on the number of recipients in the chosen address fields.
 */
public class MessageRecipientsCountReq extends ReqBase<IMessageRecipientsCountReqDesc> {

    private final Message message;

    public MessageRecipientsCountReq(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(IMessageRecipientsCountReqDesc desc) {
        info("Message recipients count requirement.");
        // Only the chosen fields are counted, so a BCC recipient adds nothing unless BCC is among
        // the descriptor's participant types.
        int count = message.getRecipients(desc.getParticipantTypes()).size();
        info("Recipients in %s: %d, required %s %d.", desc.getParticipantTypes(), count,
                desc.getCompareType().toStringFull(), desc.getCount());
        boolean matched = CommonHelper.checkLhsAndRhsByComparisonType(count, desc.getCount(), desc.getCompareType());
        info(matched ? "Match." : "Not match.");
        return matched;
    }
}
