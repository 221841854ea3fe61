/*
 * Converts the processed message's body between plain text and HTML and keeps the Message
 * wrapper's headers in step with the rebuilt MIME content. proceed records the original Message-ID
 * and whether MIME-Version was present, then runs MessageFormatConverter. After a conversion it
 * saves changes, restores the Message-ID, reparses the serialized bytes into the Message, and
 * copies Content-Type and Content-Transfer-Encoding from the new MIME message. It returns true
 * only when a conversion took place.
 */
package msh.app.lib.action;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Optional;

import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.action.desc.ChangeMessageFormatActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.format.MessageFormatConvertType;
import msh.app.lib.format.MessageFormatConverter;
import msh.lib.base.iface.IContext;

public class ChangeMessageFormatAction extends ActionBase<ChangeMessageFormatActionDesc> {

    private static final String TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String MIME_VERSION = "MIME-Version";
    private static final String MESSAGE_ID = "Message-ID";

    private final Message message;

    public ChangeMessageFormatAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(ChangeMessageFormatActionDesc desc) {
        try {
            MimeMessage mimeMessage = message.getMimeMessage();
            // Both values are read before saveChanges, which in Jakarta Mail sets MIME-Version and
            // a new Message-ID.
            boolean hadMimeVersion = header(mimeMessage, MIME_VERSION).isPresent();
            Optional<String> messageId = header(mimeMessage, MESSAGE_ID);

            info("Converting %s.", desc.summary());
            MessageFormatConverter.Result result = desc.getConvertType() == MessageFormatConvertType.TEXT_TO_HTML
                    ? MessageFormatConverter.textToHtml(mimeMessage, desc.getTextToHtml())
                    : MessageFormatConverter.htmlToText(mimeMessage, desc.getHtmlToText());
            if (!result.converted()) {
                info("Message format not changed: %s.", result.description());
                return false;
            }

            mimeMessage.saveChanges();
            if (messageId.isPresent()) {
                // Puts back the original Message-ID that saveChanges replaced.
                mimeMessage.setHeader(MESSAGE_ID, messageId.get());
            }
            // After this, message.getMimeMessage() returns the reparsed message, which the lines
            // below read from.
            reparse(mimeMessage);

            MimeMessage rebuilt = message.getMimeMessage();
            // Removes CR and LF from a folded Content-Type so the header value stays on one line.
            message.setHeader(Header.CONTENT_TYPE, rebuilt.getContentType().replaceAll("[\r\n]", ""));
            // The header is removed when the rebuilt message has none, so a stale encoding is not
            // left on the message.
            header(rebuilt, TRANSFER_ENCODING)
                    .ifPresentOrElse(
                            transferEncoding -> message.setHeader(
                                    TRANSFER_ENCODING,
                                    transferEncoding),
                            () -> message.removeHeader(TRANSFER_ENCODING));
            // MIME-Version 1.0 is added only when the original lacked it.
            if (!hadMimeVersion) {
                message.setHeader(MIME_VERSION, "1.0");
            }
            info(result.description());
            return true;
        } catch (Exception ex) {
            exception(ex);
            return false;
        }
    }

    private void reparse(MimeMessage mimeMessage) throws Exception {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            mimeMessage.writeTo(baos);
            try (ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray())) {
                message.replaceMimeMessage(bais);
            }
        }
    }

    /**
     * With a null delimiter, getHeader returns only the first value of a repeated header, or null
     * when the header is absent.
     */
    private static Optional<String> header(MimeMessage mimeMessage, String name) throws MessagingException {
        return Optional.ofNullable(mimeMessage.getHeader(name, null));
    }
}
