/*
 * Sends automatic replies to the sender of the message being processed. proceed takes the
 * multi-recipients map from the context and lets MultiRecipientsMatcher pick the addresses to
 * reply from. For each of those addresses it checks a per-rule, per-sender loop threshold and then
 * builds and sends a reply. The reply is assembled with the MimeMessageHelper builder from several
 * parts: the subject mode, reply headers, file, stored and original-message attachments, and a
 * body rendered from the rule's template through VariablesParser, optionally with the original
 * body quoted below it. The subject words are shuffled when the context has no license or a demo
 * license.
 */
package msh.app.lib.action;

import java.io.ByteArrayOutputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.SneakyThrows;
import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.ComparisonType;
import msh.app.lib.DisclaimerTopPositionFinder;
import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.MultiRecipientsMatcher;
import msh.app.lib.ServerConfig;
import msh.app.lib.TemplateInserter;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.helpers.MimeMessageHtmlExtractor;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.protector.Threshold;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.req.desc.iface.IMessageCountProtectionReqDesc;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;

/**
 * Autoreply action class.
 * Respond to message sender.
 */
public class AutoreplyMessageAction extends ActionBase<AutoreplyMessageActionDesc> {

    public static final String THRESHOLD_KEY = "%s-autoreply-%s";

    /**
     * Renders the original's sent date in the quote line, with English day and month names and a
     * 12-hour clock with AM/PM.
     */
    private static final DateTimeFormatter REPLY_DATE_FORMAT = DateTimeFormatter
            .ofPattern("EEE, MMM d, yyyy 'at' h:mm a", Locale.ENGLISH);

    private IContext context;

    private Message message;

    private String templatesDirPath;

    private TemplateCollection templates;

    public AutoreplyMessageAction(IContext context, Message message, String templatesDirPath, TemplateCollection templates) {
        super(context);
        this.context = context;
        this.message = message;
        this.templatesDirPath = templatesDirPath;
        this.templates = templates;
    }

    @Override
    public boolean proceed(AutoreplyMessageActionDesc firstDesc) {
        try {
            MultiRecipientsMapDesc multiDesc = context.get(MultiRecipientsMapDesc.class);
            // With no map or an empty map, no matcher runs and nothing is sent.
            if (multiDesc == null || multiDesc.getCollection().isEmpty()) {
                info("Multi recipients map is empty.");
                return false;
            }

            MultiRecipientsMatcher mrm = new MultiRecipientsMatcher(context, firstDesc, message);
            mrm.proceed(multiDesc.getCollection());

            var autoreplySendersList = mrm.getAutoreplySendersList();
            // One reply is sent per matched address, and each reply gets its own threshold check.
            autoreplySendersList.forEach(sender -> sendAutoreplyIfProtectionNotExceeded(firstDesc, sender));

        } catch (Exception ex) {
            exception(ex);
        }
        return false;
    }

    private void sendAutoreplyIfProtectionNotExceeded(
            AutoreplyMessageActionDesc firstDesc, String sender) {

        String ruleId = firstDesc.getActionRuleId();
        String messageSenderAddress = message.getSender().getAddress();
        String thresholdValueToCheck = THRESHOLD_KEY.formatted(ruleId, messageSenderAddress);

        // If the context holds no ThresholdProtector, orElseThrow fails even when protection is
        // inactive, and proceed catches and logs the exception.
        ThresholdProtector thresholdProtector =
                Optional.ofNullable(context.get(ThresholdProtector.class))
                        .map(ThresholdProtector.class::cast)
                        .orElseThrow();

        IMessageCountProtectionReqDesc messageCountProtectionReqDesc =
                firstDesc.getProtection();

        var loopProtectionIsActive = messageCountProtectionReqDesc.isActive();
        var detailsAboutLoopProtectionString = "No more than %d times per %d %s."
                .formatted(
                        messageCountProtectionReqDesc.getMaxValue(),
                        messageCountProtectionReqDesc.getIntervalValue(),
                        messageCountProtectionReqDesc.getPer());
        info("Checking loop protection. %s".formatted(
                loopProtectionIsActive
                        ? detailsAboutLoopProtectionString
                        : "Not active."));

        // When protection is inactive the protector is not consulted and the reply is always
        // prepared.
        if (loopProtectionIsActive) {
            var thresholdProtectorResult = thresholdProtector.isExceeded(
                    thresholdValueToCheck,
                    mapThreshold(messageCountProtectionReqDesc));

            info("Loop protection %s: %d".formatted(
                    thresholdProtectorResult.isExceeded()
                            ? "exceeded"
                            : "not exceeded",
                    thresholdProtectorResult.numberOfEntries()
            ));

            // When the limit is exceeded this address gets no reply; the other matched addresses
            // are still checked on their own.
            if (thresholdProtectorResult.isExceeded()) {
                return;
            }
        }
        info("Preparing autoreply...");
        prepareAndSendAutoreply(firstDesc, sender);
    }

    /**
     * Builds a Threshold with a GT comparison from the rule's maximum count, interval length and
     * interval unit.
     */
    private Threshold mapThreshold(IMessageCountProtectionReqDesc protection) {
        return new Threshold(
                protection.getMaxValue(),
                ComparisonType.GT,
                protection.getIntervalValue(),
                protection.getPer());
    }


    private void prepareAndSendAutoreply(AutoreplyMessageActionDesc desc, String sender) {
        // The reply goes from the matched address to the original sender, with the subject built
        // first and then shuffled in demo mode.
        var autoreplyMessageBuilder =
                MimeMessageHelper.builder()
                        .from(sender)
                        .to(message.getSender().getAddress())

                        .subject(shuffleSubjectIfNeeded(buildSubject(
                                message.getSubject(),
                                desc.getSubjectUseType(),
                                desc.getSubjectPrepend(),
                                desc.getSubjectThis())));

        autoreplyMessageBuilder.headers(buildHeaderCollection(desc.getHeaders()));

        AttachmentCollection attachments = buildAttachments(desc);
        // An empty collection is not set on the builder.
        if (!attachments.isEmpty()) {
            autoreplyMessageBuilder.attachments(attachments);
        }

        // HTML format sets both an HTML body and a text body, each rendered separately from the
        // template's matching part. Any other format sets only the text body.
        if (desc.getFormat().equals(ContentFormatType.HTML)) {
            autoreplyMessageBuilder.html(buildBody(desc, ContentFormatType.HTML));
            autoreplyMessageBuilder.text(buildBody(desc, ContentFormatType.TEXT));
        } else {
            autoreplyMessageBuilder.text(buildBody(desc, ContentFormatType.TEXT));
        }

        // The reply is dated one second after the original message.
        ZonedDateTime sentDate = message.getSentDate();
        // Converting to LocalDateTime drops the zone; an original sent at 10:00:00 gets a reply
        // dated 10:00:01.
        autoreplyMessageBuilder.sentDate(
                sentDate.plusSeconds(1L).toLocalDateTime());

        // The send service is taken from the context and given the current trace and server config
        // right before send.
        SendMessageService sendMessageService = context.getAs(SendMessageService.class);

        sendMessageService.setMessageProcessingTrace(
                context.getAs(IMessageProcessingTrace.class));
        sendMessageService.setServerConfig(
                context.getAs(ServerConfig.class));
        sendMessageService.send(autoreplyMessageBuilder.build());
    }

    /**
     * Copies the rule's headers, then adds the auto-reply marker, In-Reply-To and References
     * pointing at the original message.
     */
    private MimeHeaderCollection buildHeaderCollection(MimeHeaderCollection headers) {
        // Copy so the rule's own header collection stays unchanged.
        MimeHeaderCollection newHeaders = new MimeHeaderCollection(headers);

        newHeaders.add(MimeHeader.AUTO_REPLY_MESSAGE);
        newHeaders.add(MimeHeader.of(
                Header.IN_REPLY_TO,
                message.getMessageID()));

        // References: the original's references followed by its Message-ID.
        String references = "%s %s".formatted(
                message
                        .getOneHeader(Header.REFERENCES)
                        .map(MimeHeader::getValue)
                        .orElse(""),
                message.getMessageID());
        // trim covers an original with no References header: " <id>" becomes "<id>", while an
        // original with "<a>" gives "<a> <id>".
        newHeaders.add(MimeHeader.of(
                Header.REFERENCES,
                references.trim()));
        return newHeaders;
    }

    /**
     * Checked exceptions from resolving files escape unchecked and are caught by proceed.
     */
    @SneakyThrows
    private AttachmentCollection buildAttachments(AutoreplyMessageActionDesc desc) {
        // The same variable set as in buildBody, so attachment paths can use the same variables as
        // the template.
        VariablesParser parser = new VariablesParser(context, message);
        parser.add(new MessageVar(context));
        parser.add(new MessageSubjectVar());
        parser.add(new MiscVar());
        var resolver = new FileAttachmentsResolver(context);
        var attachments = resolver.resolve(desc.getAttachments(), parser);
        // The original-message attachment, if any, comes after the file and stored attachments.
        buildAttachment(desc.getOriginalMessageAttach()).ifPresent(attachments::add);
        return attachments;
    }

    @SneakyThrows
    private Optional<Attachment> buildAttachment(OriginalMessageAttachType originalMessageAttach) {
        // Only ATTACH_ORIGINAL_AS_ATTACHMENT yields an attachment: the full serialized MIME
        // message as message/rfc822, named original-message.eml.
        return switch (originalMessageAttach) {
            case ATTACH_ORIGINAL_AS_ATTACHMENT -> {
                try (var baos = new ByteArrayOutputStream()) {
                    message.getMimeMessage().writeTo(baos);
                    yield Optional.of(
                            Attachment.of(
                                    "original-message.eml",
                                    baos.toByteArray(),
                                    "message/rfc822"));
                }
            }
            // Quoting under the reply is done in buildBody, not here.
            case ATTACH_ORIGINAL_UNDER_REPLY,
                 DO_NOT_ATTACH_ORIGINAL -> Optional.empty();
        };
    }


    /**
     * A missing template only logs a warning and leaves an empty base text, which is still parsed
     * and may still get the original quoted under it.
     */
    private String buildBody(AutoreplyMessageActionDesc desc, ContentFormatType format) {
        String baseContent = templates
                .findById(desc.getTemplateId())
                .map(template -> format == ContentFormatType.HTML
                        ? template.html()
                        : template.text())
                .map(Template.TemplateBody::content)
                .orElseGet(() -> {
                    warn("Template with id %s not found.".formatted(desc.getTemplateId()));
                    return "";
                });

        var parser = new VariablesParser(context, message);
        parser.add(new MessageVar(context));
        parser.add(new MessageSubjectVar());
        parser.add(new MiscVar());

        // The format is passed so the parser can render values for HTML or for text.
        baseContent = parser.proceed(baseContent, format);

        return switch (desc.getOriginalMessageAttach()) {
            case ATTACH_ORIGINAL_AS_ATTACHMENT, DO_NOT_ATTACH_ORIGINAL
                    -> baseContent;
            case ATTACH_ORIGINAL_UNDER_REPLY
                    -> buildOriginalUnderReply(desc, baseContent, format);
        };

    }

    /**
     * TemplateInserter with DisclaimerTopPositionFinder places the prefix into the original body.
     * The prefix is the reply text plus the optional "On … wrote:" line.
     */
    private String buildOriginalUnderReply(
            AutoreplyMessageActionDesc desc, String baseContent, ContentFormatType format) {
        TemplateInserter inserter = new TemplateInserter(
                context, new DisclaimerTopPositionFinder());
        String currentBody = extractOriginalBody(format);
        String prefix = desc.isInsertReplySeparator()
                ? joinReplyPrefix(baseContent, buildReplySeparator(format), format)
                : baseContent;

        return inserter.addTemplate(format, currentBody, prefix);
    }

    /**
     * Uses the original's body in the requested format. For HTML with no HTML body, the plain text
     * is converted to HTML; otherwise the result is "".
     */
    private String extractOriginalBody(ContentFormatType format) {
        return MimeMessageHtmlExtractor
                .extract(message.getMimeMessage(), format)
                .or(() -> textOnlyOriginalBodyAsHtml(format))
                .orElse("");
    }

    private java.util.Optional<String> textOnlyOriginalBodyAsHtml(ContentFormatType format) {
        if (!format.equals(ContentFormatType.HTML)) {
            return java.util.Optional.empty();
        }
        return MimeMessageHtmlExtractor
                .extract(message.getMimeMessage(), ContentFormatType.TEXT)
                .map(this::plainTextToHtml);
    }

    /**
     * Escapes first and then inserts the line breaks, so the <br> tags are not escaped: "a<b\r\nc"
     * becomes "<div>a&lt;b<br>c</div>".
     */
    private String plainTextToHtml(String text) {
        return "<div>%s</div>".formatted(
                escapeHtml(text)
                        .replace("\r\n", "\n")
                        .replace("\n", "<br>"));
    }

    /**
     * An empty reply text yields only the separator. In HTML the separator's own div starts a new
     * block. In text a blank line is added, giving "Thanks\n\n\nOn … wrote:\n".
     */
    private String joinReplyPrefix(String baseContent, String separator, ContentFormatType format) {
        if (StringHelper.isNullOrEmpty(baseContent)) {
            return separator;
        }
        if (format == ContentFormatType.HTML) {
            return baseContent + separator;
        }
        return baseContent + "\n\n" + separator;
    }

    /**
     * Uses the raw From header value, or an empty name when the header is missing.
     */
    private String buildReplySeparator(ContentFormatType format) {
        String date = message.getSentDate().format(REPLY_DATE_FORMAT);
        String sender = message
                .getOneHeader(Header.FROM)
                .map(MimeHeader::getValue)
                .orElse("");
        String text = "On %s %s wrote:".formatted(date, sender);

        return format == ContentFormatType.HTML
                ? "<div><br>" + escapeHtml(text) + "<br></div>"
                : "\n" + text + "\n";
    }

    /**
     * & is replaced first, so "<" ends as "&lt;" rather than "&amp;lt;".
     */
    private String escapeHtml(String value) {
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private String buildSubject(String messageSubject,
                                AutoreplySubjectUseType subjectUseType,
                                String subjectPrepend,
                                String subjectThis) {
        // The prepend mode joins with a space, so "Re:" and "Hello" give "Re: Hello".
        return switch (subjectUseType) {
            case USE_ORIGINAL_SUBJECT ->
                    messageSubject;
            case USE_THIS_SUBJECT ->
                    subjectThis;
            case USE_ORIGINAL_WITH_PREPEND ->
                    "%s %s".formatted(subjectPrepend, messageSubject);
        };
    }


    /**
     * True when the context has no license or the license type is DEMO.
     */
    private boolean shouldShuffleSubject() {
        return Optional.ofNullable(context.get(ILicense.class))
                .map(ILicense.class::cast)
                .map(ILicense::getLicenseType)
                .map(type -> type.equals(LicenseType.DEMO))
                .orElse(true);
    }

    private String shuffleSubjectIfNeeded(String subject) {
        if (!shouldShuffleSubject()) {
            return subject;
        }

        info("DEMO MODE: shuffle the subject...");

        // Splits on single whitespace characters, so repeated spaces leave empty tokens that are
        // shuffled too. The fixed-size list from asList allows shuffle, which only swaps elements.
        // "Re: Hello World" may become "World Re: Hello".
        List<String> subjectTokens = Arrays.asList(subject.split("\\s"));
        Collections.shuffle(subjectTokens);
        String sub = String.join(" ", subjectTokens);
        info("Shuffled subject: %s".formatted(sub));

        return sub;
    }
}
