package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import java.util.Objects;

import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.action.desc.SubjectRewriteActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * The "Rewrite Subject" action: replaces each match of the regular expression in the subject, so
 * "^Fwd?: " with "" takes a forward mark off. A subject without a match stays as it is.
 */
public class SubjectRewriteAction extends ActionBase<SubjectRewriteActionDesc> {

    private final Message message;

    public SubjectRewriteAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(SubjectRewriteActionDesc desc) {
        try {
            String subject = Objects.toString(message.getSubject(), "");
            String newSubject = subject.replaceAll(desc.getRegex(), Objects.toString(desc.getReplaceWith(), ""));
            if (newSubject.equals(subject)) {
                info("Subject not changed.");
                return false;
            }
            info("New subject: %s", newSubject);
            message.setHeader(Header.SUBJECT, MimeUtility.encodeText(newSubject, "UTF-8", null));
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
