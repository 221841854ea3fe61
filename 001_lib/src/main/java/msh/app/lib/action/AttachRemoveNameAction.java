/*
 * Lists the message's attachments through AttachmentParts and keeps those whose file name
 * RegexHelper matches against the descriptor's pattern in its pattern type. Each kept attachment
 * is logged, and all of them are removed in one call.
 */
package msh.app.lib.action;

import java.util.List;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachRemoveNameActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

/**
 * The "Remove Attachments by Name" action: removes the attachments whose whole file name
 * matches the pattern, ignoring case, so "*.exe" removes "setup.EXE".
 */
public class AttachRemoveNameAction extends ActionBase<AttachRemoveNameActionDesc> {

    private final Message message;

    public AttachRemoveNameAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(AttachRemoveNameActionDesc desc) {
        try {
            // The matches are collected into a list first, so the message is not changed while its
            // attachments are being read.
            List<AttachmentParts.Item> matched = AttachmentParts.list(message).stream()
                .filter(item -> RegexHelper.matchWithStartEnd(desc.getSearchPatternType(), item.attachment().fileName(), desc.getFileName()))
                .toList();
            matched.forEach(item -> info("Removing attachment %s (%s).", item.attachment().fileName(),
                item.attachment().contentType()));
            AttachmentParts.remove(message, matched);
            // True only when at least one attachment was removed; with no match, remove gets an
            // empty list.
            return !matched.isEmpty();
        } catch (Exception e) {
            // A failure is logged through exception and reported as not applied.
            exception(e);
            return false;
        }
    }
}
