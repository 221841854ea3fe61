/*
 * Builds a new subject from the current one and the descriptor's text, as the modify type selects,
 * then writes it back UTF-8 encoded. proceed returns true unless an exception is logged.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import java.util.Objects;

import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.action.desc.SubjectModifyActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * The "Modify Subject" action: "[EXT]" prepended to "Order" gives "[EXT] Order", appended gives
 * "Order [EXT]", and USE_THIS gives "[EXT]".
 */
public class SubjectModifyAction extends ActionBase<SubjectModifyActionDesc> {

    private final Message message;

    public SubjectModifyAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(SubjectModifyActionDesc desc) {
        try {
            // A missing subject counts as empty. Prepending "[EXT]" to it gives "[EXT] ", with a
            // trailing space, and appending gives " [EXT]".
            String subject = Objects.toString(message.getSubject(), "");
            String text = Objects.toString(desc.getText(), "");
            // This switch expression has no default, so it must name every modify type constant; a
            // new constant needs its own case here.
            String newSubject = switch (desc.getModifyType()) {
                case PREPEND_TEXT -> text + " " + subject;
                case APPEND_TEXT -> subject + " " + text;
                case USE_THIS -> text;
            };
            info("New subject: %s", newSubject);
            message.setHeader(Header.SUBJECT, MimeUtility.encodeText(newSubject, "UTF-8", null));
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
