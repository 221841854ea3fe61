package msh.app.lib.req;

import java.util.Optional;

import msh.app.lib.Message;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.Rule;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.protector.Threshold;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.req.desc.MessageCountBasedOnSenderReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IContext;

/**
 * Requirement that the sender matches the sender condition and the number of messages from that
 * address within one interval, this one included, compares to the count. Each message is counted
 * under "&lt;rule id&gt;-messagecount-sender-&lt;address&gt;".
 */
public class MessageCountBasedOnSenderReq extends ReqBase<MessageCountBasedOnSenderReqDesc> {

    /** The threshold id of a rule's count for one address, e.g. "r1-messagecount-sender-a@b.c". */
    public static final String THRESHOLD_KEY = "%s-messagecount-%s-%s";

    private final IContext context;
    private final Message message;

    public MessageCountBasedOnSenderReq(IContext context, Message message) {
        super(context);
        this.context = context;
        this.message = message;
    }

    @Override
    public boolean proceed(MessageCountBasedOnSenderReqDesc desc) {
        info("Message count based on sender requirement.");
        ThresholdProtector protector = context.getAs(ThresholdProtector.class);
        if (protector == null) {
            info("No message counting, not match.");
            return false;
        }
        if (!new MessageSenderReq(matchingContext(context), message).proceed(desc.getSender())) {
            info("Not match.");
            return false;
        }
        String sender = message.getSender().getAddress();
        ThresholdProtector.Result result = protector.isExceeded(thresholdId(context, "sender", sender),
                new Threshold(desc.getMessageCount(), desc.getCompareType(), 1, desc.getIntervalUnit()));
        info("Messages from [%s] in one %s: %d, required %s %d.", sender, desc.getIntervalUnit(),
                result.numberOfEntries(), desc.getCompareType().toStringFull(), desc.getMessageCount());
        info(result.isExceeded() ? "Match." : "Not match.");
        return result.isExceeded();
    }

    /**
     * The id under which the rule being matched counts the messages of one address.
     */
    static String thresholdId(IContext context, String kind, String address) {
        String ruleId = Optional.ofNullable(context.get(Rule.class)).map(Rule::getId).orElse("");
        return THRESHOLD_KEY.formatted(ruleId, kind, address);
    }

    /**
     * A context for the nested sender or recipient condition, so that its matches are not
     * recorded for the autoreplies.
     */
    static IContext matchingContext(IContext context) {
        ContextAdapter matching = new ContextAdapter();
        matching.put(IMessageProcessingTrace.class, context.get(IMessageProcessingTrace.class));
        matching.put(DirectoryServiceCacheQueryService.class, context.get(DirectoryServiceCacheQueryService.class));
        matching.put(MultiRecipientsMapDesc.class, new MultiRecipientsMapDesc());
        return matching;
    }
}
