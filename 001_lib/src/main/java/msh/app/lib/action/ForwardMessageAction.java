/*
 * Forwards the message being processed as a new email. The sender, recipient and subject patterns
 * go through one VariablesParser, and so does the optional template. The HTML and plain-text
 * bodies are each built by putting that template and, if enabled, a "Forwarded message" separator
 * in front of the original body. The constructor's headers get threading headers added, the
 * original's attachments are copied, and the SendMessageService from the context sends the result.
 * Any exception is passed to exception(), and proceed returns false in every case.
 */
package msh.app.lib.action;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.DisclaimerTopPositionFinder;
import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.ServerConfig;
import msh.app.lib.TemplateInserter;
import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.MimeHelper;
import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.helpers.MimeMessageHtmlExtractor;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;

public class ForwardMessageAction extends ActionBase<ForwardMessageActionDesc> {
    /**
     * English-locale pattern used for the separator's Date line: abbreviated weekday and month,
     * day, four-digit year, then 12-hour time with AM/PM.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("EEE, MMM d, yyyy 'at' h:mm a", Locale.ENGLISH);
    /**
     * Base set of headers for the forward; buildForwardHeaders copies it and then adds threading
     * headers to the copy.
     */
    private final MimeHeaderCollection headers;
    private final Message message;
    private final IContext ctx;
    private final TemplateCollection templates;

    public ForwardMessageAction(IContext ctx, Message original, MimeHeaderCollection headers, TemplateCollection templates) {
        super(ctx);
        this.ctx = ctx;
        this.message = original;
        this.headers = headers;
        this.templates = templates;
    }

    @Override
    public boolean proceed(ForwardMessageActionDesc action) {
        try {
            // One parser serves the address, subject and template resolution, so every piece sees
            // the same registered variables.
            var parser = new VariablesParser(ctx, message);

            parser.add(new MessageVar(ctx));
            parser.add(new MessageSubjectVar());
            parser.add(new MiscVar());

            info("Resolving sender address pattern [%s]", action.getFrom());
            String from = parser.proceed(action.getFrom(), ContentFormatType.TEXT);

            info("Resolving recipient address pattern [%s]", action.getTo());
            String to = parser.proceed(action.getTo(), ContentFormatType.TEXT);

            info("Resolving subject pattern [%s]", action.getSubject());
            String subject = parser.proceed(action.getSubject(), ContentFormatType.TEXT);

            // A missing template is only logged; the bodies then hold just the separator (if
            // enabled) and the original body.
            var template = templates.findById(action.getTemplateId());
            if (template.isEmpty()) {
                info("Forward template doesnt exist [%s]", action.getTemplateId());
            }

            // The bodies are built one per format, because extraction, template side, separator
            // layout and escaping all differ between HTML and text.
            String html = buildForwardBody(template, parser, ContentFormatType.HTML, action.isInsertSeparator());
            String text = buildForwardBody(template, parser, ContentFormatType.TEXT, action.isInsertSeparator());

            var email = MimeMessageHelper.builder()
                    .from(from)
                    .to(to)
                    .subject(subject)
                    .html(html)
                    .text(text)
                    .headers(buildForwardHeaders())
                    .attachments(extractOriginalAttachments())
                    .build();

            info("Sending forward...");

            // The service comes from the context, so its trace and server config are set again
            // before each send.
            var sendMessageService = ctx.getAs(SendMessageService.class);
            sendMessageService.setMessageProcessingTrace(ctx.getAs(IMessageProcessingTrace.class));
            sendMessageService.setServerConfig(ctx.getAs(ServerConfig.class));
            sendMessageService.send(email);

        } catch (Exception e) {
            exception(e);
        }

        // false is returned even after a successful send.
        return false;
    }

    /**
     * The original body is extracted in the requested format, or is "" if there is none. The
     * template side is parsed in that same format. For example, with no template and the separator
     * off, the prefix is empty and the original body comes back unchanged.
     */
    private String buildForwardBody(Optional<Template> template, VariablesParser parser, ContentFormatType format, boolean withSeparator) {
        String originalBody = MimeMessageHtmlExtractor.extract(message.getMimeMessage(), format).orElse("");

        String templateContent = template
                .map(t -> format == ContentFormatType.HTML ? t.html() : t.text())
                .map(Template.TemplateBody::content)
                .map(content -> parser.proceed(content, format))
                .orElse("");

        String prefix = withSeparator
                ? join(templateContent, buildSeparator(format), format)
                : templateContent;

        if (StringHelper.isNullOrEmpty(prefix)) return originalBody;

        // Where the prefix lands inside the original body is decided by TemplateInserter and the
        // position finder given here.
        var inserter = new msh.app.lib.TemplateInserter(ctx, new DisclaimerTopPositionFinder());
        return inserter.addTemplate(format, originalBody, prefix);
    }

    /**
     * If the template is empty, only the separator is returned. In HTML the two are joined
     * directly, because the separator div opens with its own line breaks. In text a blank line is
     * added, and since the separator starts with "\n", "Hi" is followed by three newlines before
     * the dashes.
     */
    private String join(String templateContent, String separator, ContentFormatType format) {
        if (StringHelper.isNullOrEmpty(templateContent)) return separator;
        return format == ContentFormatType.HTML
                ? templateContent + separator
                : templateContent + "\n\n" + separator;
    }

    private String buildSeparator(ContentFormatType format) {
        // Missing From or To headers show as empty strings rather than failing the separator.
        String from = headerValue(Header.FROM);
        String date = message.getSentDate().format(DATE_FORMAT);
        String subject = Optional.ofNullable(message.getSubject()).orElse("");
        String to = headerValue(Header.TO);

        // Only the HTML form escapes the values; the text form inserts them as they are.
        if (format == ContentFormatType.HTML) {
            return "<div><br><br>---------- Forwarded message ---------<br>"
                    + "From: " + escapeHtml(from) + "<br>"
                    + "Date: " + escapeHtml(date) + "<br>"
                    + "Subject: " + escapeHtml(subject) + "<br>"
                    + "To: " + escapeHtml(to) + "<br>"
                    + "<br></div>";
        }

        return "\n---------- Forwarded message ---------\n"
                + "From: " + from + "\n"
                + "Date: " + date + "\n"
                + "Subject: " + subject + "\n"
                + "To: " + to + "\n";
    }

    private String headerValue(Header header) {
        return message.getOneHeader(header).map(msh.app.lib.MimeHeader::getValue).orElse("");
    }

    /**
     * "&" is replaced first, so the entities added by later replacements are not escaped again:
     * "a<b" becomes "a&lt;b", not "a&amp;lt;b". Quotes are kept, which fits element content but
     * not attribute values.
     */
    private String escapeHtml(String value) {
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * The Reply-To and Return-Path headers point at the original sender. In-Reply-To and
     * References carry the original Message-ID, which links the forward to the original message.
     * Auto-Submitted marks the forward as machine-generated.
     */
    private MimeHeaderCollection buildForwardHeaders() {
        var forwardHeaders = new MimeHeaderCollection(headers);

        forwardHeaders.add(MimeHeader.of(Header.AUTO_SUBMITTED, "auto-replied"));

        String originalSender = message.getSender().getAddress();
        forwardHeaders.add(MimeHeader.of(Header.REPLY_TO, originalSender));
        forwardHeaders.add(MimeHeader.of(Header.RETURN_PATH, originalSender));

        String messageId = message.getMessageID();
        forwardHeaders.add(MimeHeader.of(Header.IN_REPLY_TO, messageId));
        forwardHeaders.add(MimeHeader.of(Header.REFERENCES, messageId));

        return forwardHeaders;
    }

    /**
     * A message that is not multipart yields an empty collection. On a read error, the warning is
     * logged and any attachments already gathered are still returned.
     */
    private AttachmentCollection extractOriginalAttachments() {
        var attachments = new AttachmentCollection();
        try {
            var mimeMessage = message.getMimeMessage();
            if (mimeMessage.isMimeType("multipart/*")) {
                collectAttachments((Multipart) mimeMessage.getContent(), attachments);
            }
        } catch (Exception e) {
            warn("Cannot read original attachments: %s", e.getMessage());
        }
        return attachments;
    }

    /**
     * Nested multiparts are walked depth-first. Only leaf parts whose disposition is "attachment"
     * (case-insensitive) are copied, so inline parts and parts without a disposition are skipped.
     */
    private void collectAttachments(Multipart multipart, AttachmentCollection attachments) throws Exception {
        for (int index = 0; index < multipart.getCount(); index++) {
            var bodyPart = multipart.getBodyPart(index);
            if (bodyPart.isMimeType("multipart/*")) {
                collectAttachments((Multipart) bodyPart.getContent(), attachments);
            } else {
                var disposition = bodyPart.getDisposition();
                if (!Objects.isNull(disposition) && "attachment".equalsIgnoreCase(disposition)) {
                    // Encoded-word file names are decoded. A part without a name is saved as
                    // "attachment".
                    String fileName = Optional.ofNullable(bodyPart.getFileName()).map(this::decode).orElse("attachment");
                    // Parameters are dropped from the type: "application/pdf; name=a.pdf" becomes
                    // "application/pdf".
                    String contentType = Optional.ofNullable(bodyPart.getContentType()).map(type -> type.split(";")[0].trim()).orElse("application/octet-stream");
                    attachments.add(Attachment.of(fileName, MimeHelper.getByteArray(bodyPart), contentType));
                }
            }
        }
    }

    /**
     * If decoding fails, the raw header text is kept, so a malformed name does not lose the
     * attachment.
     */
    private String decode(String value) {
        try {
            return MimeUtility.decodeText(value);
        } catch (Exception e) {
            return value;
        }
    }
}
