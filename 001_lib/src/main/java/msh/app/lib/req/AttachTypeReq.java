/*
 * Tests attachments by content type and provides the loop that the file-name requirement also
 * uses. For each attachment, one string property is taken and matched against each entry of a
 * ';'-separated pattern list with the given pattern type. The first match ends the search.
 */
package msh.app.lib.req;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Function;

import msh.app.lib.Attachment;
import msh.app.lib.Message;
import msh.app.lib.req.desc.iface.IAttachTypeReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.SearchPatternType;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

/**
 * Requirement that an attachment's content type, such as "application/pdf", matches one of the
 * ";"-separated patterns.
 */
public class AttachTypeReq extends ReqBase<IAttachTypeReqDesc> {

    private final Message message;

    public AttachTypeReq(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(IAttachTypeReqDesc desc) {
        info("Attachment type requirement.");
        return anyAttachmentMatches(this::info, message, desc.getType(), desc.getSearchPattern(),
                Attachment::contentType);
    }

    /**
     * Whether a property of an attachment matches one of the patterns, whole and ignoring case;
     * blank patterns are skipped.
     */
    static boolean anyAttachmentMatches(BiConsumer<String, Object[]> info, Message message, String patterns,
            SearchPatternType patternType, Function<Attachment, String> property) {
        for (Attachment attachment : message.getAttachmentCollection()) {
            // String.valueOf turns a null property into the text "null", so the patterns are
            // matched against that text and never against a null.
            String value = String.valueOf(property.apply(attachment));
            // A null pattern string likewise becomes "null". Splitting "pdf; ;doc" yields "pdf", "
            // " and "doc", and the blank left after trimming is dropped, which leaves two
            // patterns.
            boolean matched = Arrays.stream(String.valueOf(patterns).split(";"))
                    .map(String::trim)
                    .filter(pattern -> !pattern.isEmpty())
                    .anyMatch(pattern -> RegexHelper.matchWithStartEnd(patternType, value, pattern));
            info.accept("Attachment [%s]: %s", new Object[] { value, matched ? "match." : "not match." });
            // The method returns at the first matching attachment, so the later attachments are
            // neither tested nor logged.
            if (matched) {
                return true;
            }
        }
        // This line is also reached when the message has no attachments, so such a message never
        // matches.
        info.accept("Not match.", new Object[0]);
        return false;
    }
}
