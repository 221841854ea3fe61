package msh.app.lib.action;

import java.util.List;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachRemoveSizeActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.CommonHelper;
import msh.lib.base.iface.IContext;

/**
 * The "Remove Attachments by Size" action: removes the attachments whose decoded size compares to
 * the limit as the rule says, so GT 5 MB removes the files above 5 MB.
 */
public class AttachRemoveSizeAction extends ActionBase<AttachRemoveSizeActionDesc> {

    private final Message message;

    public AttachRemoveSizeAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(AttachRemoveSizeActionDesc desc) {
        try {
            long limit = CommonHelper.recalculateBytes(desc.getValue(), desc.getSizeUnit());
            List<AttachmentParts.Item> matched = AttachmentParts.list(message).stream()
                .filter(item -> CommonHelper.checkLhsAndRhsByComparisonType(item.attachment().size(), limit,
                    desc.getComparisonType()))
                .toList();
            matched.forEach(item -> info("Removing attachment %s (%d bytes).", item.attachment().fileName(),
                item.attachment().size()));
            AttachmentParts.remove(message, matched);
            return !matched.isEmpty();
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
