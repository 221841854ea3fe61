/*
 * Searches the subject, the body or both for the descriptor's pattern with the descriptor's
 * pattern type. The body gives two texts: the plain-text content, and the HTML content reduced by
 * Jsoup to its text. One text containing the pattern is enough. Any exception during extraction or
 * matching is logged and gives no match.
 */
package msh.app.lib.req;

import java.util.Objects;
import java.util.stream.Stream;

import msh.app.lib.Message;
import msh.app.lib.helpers.MessageHelper;
import msh.app.lib.req.desc.MessageKeywordSearchingReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.app.lib.templates.ContentFormatType;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

import org.jsoup.Jsoup;

/**
 * Requirement that the subject, the body (its text part and the text of its HTML part), or either
 * contains the pattern, ignoring case.
 */
public class MessageKeywordSearchingReq extends ReqBase<MessageKeywordSearchingReqDesc> {

    private final Message message;

    public MessageKeywordSearchingReq(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(MessageKeywordSearchingReqDesc desc) {
        info("Message keyword requirement.");
        info("Searching [%s] in %s using %s pattern.", desc.getPattern(), desc.getSearchKeywordsIn(),
                desc.getSearchPatternType());
        try {
            boolean matched = switch (desc.getSearchKeywordsIn()) {
                case SUBJECT -> found(desc, subject());
                case BODY -> found(desc, body());
                // body() is called while the concatenated stream is built, so the content is
                // extracted even when the subject already matches, although the subject is still
                // tested first.
                case SUBJECT_BODY -> found(desc, Stream.concat(subject(), body()));
            };
            info(matched ? "Match." : "Not match.");
            return matched;
        } catch (Exception ex) {
            exception(ex);
            info("Not match.");
            return false;
        }
    }

    private static boolean found(MessageKeywordSearchingReqDesc desc, Stream<String> texts) {
        // A null subject or null content is skipped rather than being handed to the matcher.
        return texts.filter(Objects::nonNull)
                .anyMatch(text -> RegexHelper.match(desc.getSearchPatternType(), text, desc.getPattern(), true));
    }

    private Stream<String> subject() {
        return Stream.of(message.getSubject());
    }

    private Stream<String> body() {
        // Both parts are extracted on every call. The HTML goes through Jsoup, so only its text
        // content can match and tags and attribute values cannot.
        return Stream.of(
                MessageHelper.extractContent(message.getMimeMessage(), ContentFormatType.TEXT),
                Jsoup.parse(MessageHelper.extractContent(message.getMimeMessage(), ContentFormatType.HTML)).text());
    }
}
