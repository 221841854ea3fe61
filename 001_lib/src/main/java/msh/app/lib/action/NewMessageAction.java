/*
 * Composes and sends a new message described by a NewMessageActionDesc, using the processed
 * message only as a source of variable values. Recipients, subject, sender, header names and
 * values, and both template bodies all go through one VariablesParser. The outgoing headers are
 * the stamp header plus the desc's headers without FROM, and attachments come from
 * FileAttachmentsResolver. The built message is passed to the context's SendMessageService; errors
 * go to exception() and proceed returns false in every case.
 */
package msh.app.lib.action;

import java.util.Objects;
import java.util.Optional;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.ServerConfig;
import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.MimeMessageHelper;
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

public class NewMessageAction extends ActionBase<NewMessageActionDesc> {

    private final IContext context;

    private final Message message;

    /**
     * Optional; when it is not null, it is placed first among the outgoing headers.
     */
    private final MimeHeader stampHeader;

    private final TemplateCollection templates;

    public NewMessageAction(IContext ctx, Message message, TemplateCollection templates, MimeHeader stampHeader) {
        super(ctx);

        this.context = ctx;
        this.message = message;
        this.templates = templates;
        this.stampHeader = stampHeader;
    }

    @Override
    public boolean proceed(NewMessageActionDesc desc) {
        try {
            info("Preparing to send new message...");

            var parser = new VariablesParser(context, message);

            parser.add(new MessageVar(context));
            parser.add(new MessageSubjectVar());
            parser.add(new MiscVar());

            String to = parser.proceed(desc.getTo(), ContentFormatType.TEXT);
            String cc = parser.proceed(desc.getCc(), ContentFormatType.TEXT);
            String bcc = parser.proceed(desc.getBcc(), ContentFormatType.TEXT);

            info("Recipients - To: '%s', Cc: '%s', Bcc: '%s'", to, cc, bcc);

            String subject = parser.proceed(desc.getSubject(), ContentFormatType.TEXT);
            info("Subject: '%s'", subject);

            // A missing template is warned about but does not stop the send. Both bodies are then
            // parsed from "".
            var template = templates.findById(desc.getTemplateId());
            if (template.isEmpty()) {
                warn("Template with id %s not found.".formatted(desc.getTemplateId()));
            }

            // Each body is parsed in its own format, so variable values can be rendered to fit
            // HTML or plain text.
            String html = parser.proceed(template.map(Template::html).map(Template.TemplateBody::content).orElse(""), ContentFormatType.HTML);
            String text = parser.proceed(template.map(Template::text).map(Template.TemplateBody::content).orElse(""), ContentFormatType.TEXT);

            String sender = resolveSender(desc, parser);

            var builder = MimeMessageHelper.builder()
                    .to(to)
                    .cc(cc)
                    .bcc(bcc)
                    .subject(subject)
                    .html(html)
                    .text(text)
                    .headers(buildHeaders(desc.getHeaders(), parser));

            // Without a resolved sender, from() is never called and the builder's default sender
            // applies.
            if (Objects.nonNull(sender)) {
                builder.from(sender);
            }

            var attachments = buildAttachments(desc, parser);
            // attachments() is called only when there is at least one file.
            if (!attachments.isEmpty()) {
                builder.attachments(attachments);
            }

            var sendMessageService = context.getAs(SendMessageService.class);
            sendMessageService.setMessageProcessingTrace(context.getAs(IMessageProcessingTrace.class));
            sendMessageService.setServerConfig(context.getAs(ServerConfig.class));
            sendMessageService.send(builder.build());

        } catch (Exception e) {
            exception(e);
        }

        return false;
    }

    /**
     * A non-empty desc "from" wins; otherwise the value of the desc's FROM header is used; if
     * neither exists, the result is null. The chosen value is parsed like the other fields.
     */
    private String resolveSender(NewMessageActionDesc desc, VariablesParser parser) {
        String from = StringHelper.isNullOrEmpty(desc.getFrom())
                ? Optional.ofNullable(desc.getHeaders().getHeader("FROM")).map(MimeHeader::getValue).orElse(null)
                : desc.getFrom();

        return Objects.isNull(from) ? null : parser.proceed(from, ContentFormatType.TEXT);
    }

    private MimeHeaderCollection buildHeaders(MimeHeaderCollection headers, VariablesParser parser) {
        var outgoing = new MimeHeaderCollection();
        if (Objects.nonNull(stampHeader)) {
            outgoing.add(stampHeader);
        }

        for (MimeHeader header : headers) {
            // FROM is always dropped here, even when the desc's own "from" took priority, because
            // the sender goes out only through builder.from.
            if ("FROM".equalsIgnoreCase(header.getName()))
                continue;

            // Header names are parsed too, so a variable can form the header name itself.
            var name = parser.proceed(header.getName(), ContentFormatType.TEXT);
            var value = parser.proceed(header.getValue(), ContentFormatType.TEXT);

            outgoing.add(new MimeHeader(name, value));
        }

        return outgoing;
    }

    /**
     * Resolver exceptions propagate to proceed's catch, so a failing attachment stops the whole
     * send.
     */
    private AttachmentCollection buildAttachments(NewMessageActionDesc desc, VariablesParser parser) throws Exception {
        return new FileAttachmentsResolver(context).resolve(desc.getAttachments(), parser);
    }
}
