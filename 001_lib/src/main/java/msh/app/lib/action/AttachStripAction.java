package msh.app.lib.action;

import jakarta.mail.Part;

import java.util.List;
import java.util.function.Predicate;

import msh.app.lib.DisclaimerPositionType;
import msh.app.lib.EncodingConvertType;
import msh.app.lib.Message;
import msh.app.lib.action.desc.AddDisclaimerActionDesc;
import msh.app.lib.action.desc.AttachStripActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.iface.IContext;

/**
 * The "Strip Attachments" action: saves the attachments into the folder, adds the template at the
 * bottom of the body as a notice, and takes the attachments out of the message. Inline parts whose
 * content type matches one of the ';'-separated skip patterns, such as "image/*", stay.
 */
public class AttachStripAction extends ActionBase<AttachStripActionDesc> {

    private final IContext context;

    private final Message message;

    private final TemplateCollection templates;

    public AttachStripAction(IContext context, Message message, TemplateCollection templates) {
        super(context);
        this.context = context;
        this.message = message;
        this.templates = templates;
    }

    @Override
    public boolean proceed(AttachStripActionDesc desc) {
        try {
            Predicate<AttachmentParts.Item> stripped = item -> !(Part.INLINE.equalsIgnoreCase(item.attachment().type())
                && AttachmentParts.matchesAny(item.attachment().contentType(), desc.getSkipInline()));
            List<AttachmentParts.Item> items = AttachmentParts.list(message).stream().filter(stripped).toList();
            if (items.isEmpty()) {
                info("No attachment to strip.");
                return false;
            }
            new AttachSaveAction(context, message).save(desc.getDirPath(), items);

            // The notice goes in first, so its variables still see the attachments; the parts are
            // found again in the message it leaves.
            new AddDisclaimerAction(context, message, templates).proceed(new AddDisclaimerActionDesc(
                desc.getTemplateId(), DisclaimerPositionType.BOTTOM, EncodingConvertType.ENCODING_FROM_TEMPLATE));
            AttachmentParts.remove(message, AttachmentParts.list(message).stream().filter(stripped).toList());
            info("%d attachments stripped.", items.size());
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
