/*
 * Tests attachment sizes against a limit. The descriptor's size is converted to bytes with its
 * unit, and then each attachment's byte size is compared to that limit. An ALL descriptor needs
 * every attachment to pass, and any other type needs only one. Each compared attachment is logged
 * with its size and result.
 */
package msh.app.lib.req;

import java.util.function.Predicate;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.Message;
import msh.app.lib.helpers.CommonHelper;
import msh.app.lib.req.desc.iface.IAttachSizeReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.iface.IContext;

/**
 * Requirement that any one, or all, of the attachments compare to the size; a message without
 * attachments never meets it.
 */
public class AttachSizeReq extends ReqBase<IAttachSizeReqDesc> {

    private final Message message;

    public AttachSizeReq(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(IAttachSizeReqDesc desc) {
        info("Attachment size requirement.");
        // The size is converted once so that every attachment is compared in bytes, while the log
        // line still shows the descriptor's own unit.
        long limit = CommonHelper.recalculateBytes(desc.getSize(), desc.getSizeUnit());
        info("%s attachment(s) %s %d %s.", desc.getAnyOrAllType() == AnyOrAllType.ALL ? "All" : "Any",
                desc.getCompareType().toStringFull(), desc.getSize(), desc.getSizeUnit());
        AttachmentCollection attachments = message.getAttachmentCollection();
        Predicate<Attachment> compares = attachment -> {
            boolean result = CommonHelper.checkLhsAndRhsByComparisonType(attachment.size(), limit, desc.getCompareType());
            info("Attachment [%s], %d bytes: %s", attachment.fileName(), attachment.size(), result ? "match." : "not match.");
            return result;
        };
        // The emptiness check is needed because allMatch on an empty stream returns true, and an
        // ALL condition would otherwise match a message without attachments. Both streams stop at
        // the deciding attachment, so the later ones are not logged.
        boolean matched = !attachments.isEmpty() && (desc.getAnyOrAllType() == AnyOrAllType.ALL
                ? attachments.stream().allMatch(compares)
                : attachments.stream().anyMatch(compares));
        info(matched ? "Match." : "Not match.");
        return matched;
    }
}
