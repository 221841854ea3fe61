package msh.app.lib.helpers;

import jakarta.mail.internet.MimeMessage;

import java.util.Optional;

import msh.app.lib.templates.ContentFormatType;

/**
 * The body of a message in one format.
 */
public class MimeMessageHtmlExtractor {

    /**
     * The first text/html or text/plain part, as {@link MessageHelper#extractContent} finds it;
     * empty when the message has no such part or the part is empty.
     */
    public static Optional<String> extract(MimeMessage mimeMessage, ContentFormatType format) {
        return Optional.ofNullable(MessageHelper.extractContent(mimeMessage, format))
            .filter(content -> !content.isEmpty());
    }
}
