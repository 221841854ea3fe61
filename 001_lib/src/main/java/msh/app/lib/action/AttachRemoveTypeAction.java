/*
 * Lists the message's attachments through AttachmentParts and keeps those whose content type
 * RegexHelper matches against the descriptor's type pattern in its pattern type. Each kept
 * attachment is logged by name and type, then all of them are removed together.
 */
package msh.app.lib.action;

import java.util.List;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachRemoveTypeActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

/**
 * The "Remove Attachments by Type" action: removes the attachments whose content type,
 * without its parameters, matches the pattern, so "image/*" removes PNG and JPEG files.
 */
public class AttachRemoveTypeAction extends ActionBase<AttachRemoveTypeActionDesc> {

    private final Message message;

    public AttachRemoveTypeAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(AttachRemoveTypeActionDesc desc) {
        try {
            // Collecting to a list before removing keeps the read of the attachments apart from
            // the change to the message.
            List<AttachmentParts.Item> matched = AttachmentParts.list(message).stream()
                .filter(item -> RegexHelper.matchWithStartEnd(desc.getSearchPatternType(), item.attachment().contentType(), desc.getType()))
                .toList();
            matched.forEach(item -> info("Removing attachment %s (%s).", item.attachment().fileName(),
                item.attachment().contentType()));
            AttachmentParts.remove(message, matched);
            // Returns true only if something was removed; an empty match list leaves the message
            // unchanged.
            return !matched.isEmpty();
        } catch (Exception e) {
            // Any failure is reported through exception and counted as not applied.
            exception(e);
            return false;
        }
    }
}
