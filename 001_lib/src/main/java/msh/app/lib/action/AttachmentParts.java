package msh.app.lib.action;

import jakarta.activation.DataHandler;
import jakarta.mail.BodyPart;
import jakarta.mail.Header;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import msh.app.lib.Attachment;
import msh.app.lib.Message;
import msh.app.lib.helpers.MimeAttachmentsHelper;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.SearchPatternType;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

/**
 * The attachment parts of a message, for the actions that remove, save, compress and add
 * attachments. A change is written back into the message, which keeps its Message-ID.
 */
class AttachmentParts {

    private static final String MESSAGE_ID = "Message-ID";

    /**
     * One attachment part and what it holds: file name, decoded size and content, content type in
     * lower case without parameters, and disposition as its type.
     */
    record Item(Part part, Attachment attachment) {
    }

    /**
     * The attachment parts of a multipart message, depth first, as MimeAttachmentsHelper finds
     * them; a single-part message has none, so its body is never taken.
     */
    static List<Item> list(Message message) throws Exception {
        MimeMessage mimeMessage = message.getMimeMessage();
        if (!mimeMessage.isMimeType("multipart/*")) {
            return List.of();
        }
        List<Item> items = new ArrayList<>();
        for (Part part : MimeAttachmentsHelper.attachmentParts(mimeMessage)) {
            byte[] content;
            try (InputStream inputStream = part.getInputStream()) {
                content = inputStream.readAllBytes();
            }
            String contentType = Objects.toString(part.getContentType(), "").split(";")[0].trim().toLowerCase(Locale.ROOT);
            items.add(new Item(part, new Attachment(MimeAttachmentsHelper.fileName(part), content.length, contentType,
                null, part.getDisposition(), content)));
        }
        return items;
    }

    /**
     * Takes the parts out of the message.
     */
    static void remove(Message message, List<Item> items) throws Exception {
        if (items.isEmpty()) {
            return;
        }
        for (Item item : items) {
            BodyPart bodyPart = (BodyPart) item.part();
            bodyPart.getParent().removeBodyPart(bodyPart);
        }
        write(message, (Multipart) message.getMimeMessage().getContent());
    }

    /**
     * Adds the attachments to the message's multipart/mixed; any other message becomes the first
     * part of a new multipart/mixed, with its content headers and body as they are.
     */
    static void add(Message message, List<Attachment> attachments) throws Exception {
        MimeMessage mimeMessage = message.getMimeMessage();
        MimeMultipart mixed;
        if (mimeMessage.isMimeType("multipart/mixed")) {
            mixed = (MimeMultipart) mimeMessage.getContent();
        } else {
            InternetHeaders headers = new InternetHeaders();
            for (Header header : Collections.list(mimeMessage.getAllHeaders())) {
                if (header.getName().toLowerCase(Locale.ROOT).startsWith("content-")) {
                    headers.addHeader(header.getName(), header.getValue());
                }
            }
            byte[] body;
            try (InputStream inputStream = mimeMessage.getRawInputStream()) {
                body = inputStream.readAllBytes();
            }
            mixed = new MimeMultipart("mixed");
            mixed.addBodyPart(new MimeBodyPart(headers, body));
        }
        for (Attachment attachment : attachments) {
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.content(), attachment.contentType())));
            bodyPart.setFileName(attachment.fileName());
            bodyPart.setDisposition(Part.ATTACHMENT);
            mixed.addBodyPart(bodyPart);
        }
        write(message, mixed);
    }

    /**
     * Whether the value matches one of the ';'-separated patterns; blank patterns match nothing.
     */
    static boolean matchesAny(String value, String patterns) {
        for (String pattern : Objects.toString(patterns, "").split(";")) {
            if (!pattern.isBlank() && RegexHelper.matchWithStartEnd(SearchPatternType.WILDCARDS, value, pattern.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The attachment's file name, or "attachment-N" for a part without one, N counting from 1.
     */
    static String fileName(Attachment attachment, int index) {
        return attachment.fileName().isBlank() ? "attachment-" + (index + 1) : attachment.fileName();
    }

    /**
     * A parser of the message, misc and subject variables, as the other actions use.
     */
    static VariablesParser parser(IContext context, Message message) {
        VariablesParser parser = new VariablesParser(context, message);
        parser.add(new MessageVar(context));
        parser.add(new MessageSubjectVar());
        parser.add(new MiscVar());
        return parser;
    }

    /**
     * Sets the content, keeps the Message-ID that saveChanges would renew, and reads the message
     * again, so the following actions see its parts as the MTA will.
     */
    private static void write(Message message, Multipart content) throws Exception {
        MimeMessage mimeMessage = message.getMimeMessage();
        String messageId = mimeMessage.getHeader(MESSAGE_ID, null);
        mimeMessage.setContent(content);
        mimeMessage.saveChanges();
        if (Objects.nonNull(messageId)) {
            mimeMessage.setHeader(MESSAGE_ID, messageId);
        }
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            mimeMessage.writeTo(outputStream);
            message.replaceMimeMessage(new ByteArrayInputStream(outputStream.toByteArray()));
        }
    }
}
