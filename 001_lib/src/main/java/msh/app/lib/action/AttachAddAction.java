/*
 * Wraps the descriptor's one file in a collection and lets FileAttachmentsResolver turn it into
 * attachments, using a variable parser built for this message. AttachmentParts then appends the
 * resolved attachments to the message.
 */
package msh.app.lib.action;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.FileCollection;
import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * The "Add Attachment" action: attaches a file of this server, whose path may hold variables, or
 * an attachment stored in the settings.
 */
public class AttachAddAction extends ActionBase<AttachAddActionDesc> {

    private final IContext context;

    private final Message message;

    public AttachAddAction(IContext context, Message message) {
        super(context);
        this.context = context;
        this.message = message;
    }

    @Override
    public boolean proceed(AttachAddActionDesc desc) {
        try {
            FileCollection files = new FileCollection();
            files.add(desc.getFile());
            AttachmentCollection attachments = new FileAttachmentsResolver(context)
                .resolve(files, AttachmentParts.parser(context, message));
            // When resolving yields nothing, the message is left unchanged and false reports that
            // the action did not apply.
            if (attachments.isEmpty()) {
                return false;
            }
            AttachmentParts.add(message, attachments);
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
