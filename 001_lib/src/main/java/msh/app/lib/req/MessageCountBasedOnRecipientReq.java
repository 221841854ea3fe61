package msh.app.lib.req;

import java.util.List;

import msh.app.lib.Message;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.protector.Threshold;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.req.desc.MessageCountBasedOnRecipientReqDesc;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.iface.IContext;

/**
 * Requirement that the recipient condition is met and, for one of the recipients it matched, the
 * number of messages to that address within one interval, this one included, compares to the
 * count. Each matched recipient is counted under "&lt;rule id&gt;-messagecount-recipient-&lt;address&gt;".
 */
public class MessageCountBasedOnRecipientReq extends ReqBase<MessageCountBasedOnRecipientReqDesc> {

    private final IContext context;
    private final Message message;

    public MessageCountBasedOnRecipientReq(IContext context, Message message) {
        super(context);
        this.context = context;
        this.message = message;
    }

    @Override
    public boolean proceed(MessageCountBasedOnRecipientReqDesc desc) {
        info("Message count based on recipient requirement.");
        ThresholdProtector protector = context.getAs(ThresholdProtector.class);
        if (protector == null) {
            info("No message counting, not match.");
            return false;
        }
        IContext matching = MessageCountBasedOnSenderReq.matchingContext(context);
        if (!new MessageRecipientReq(matching, message).proceed(desc.getRecipient())) {
            info("Not match.");
            return false;
        }
        List<String> recipients = matching.get(MultiRecipientsMapDesc.class).getCollection()
                .getOrDefault(MessageRecipientReqDesc.class, List.of());
        Threshold threshold = new Threshold(desc.getMessageCount(), desc.getCompareType(), 1, desc.getIntervalUnit());
        boolean matched = false;
        // Every matched recipient is counted, also after one already meets the count.
        for (String recipient : recipients) {
            ThresholdProtector.Result result = protector.isExceeded(
                    MessageCountBasedOnSenderReq.thresholdId(context, "recipient", recipient), threshold);
            info("Messages to [%s] in one %s: %d, required %s %d.", recipient, desc.getIntervalUnit(),
                    result.numberOfEntries(), desc.getCompareType().toStringFull(), desc.getMessageCount());
            matched |= result.isExceeded();
        }
        info(matched ? "Match." : "Not match.");
        return matched;
    }
}
