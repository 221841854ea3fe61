package msh.app.lib;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.util.Objects;
import java.util.Properties;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

@UtilityClass
public final class ReceivedMessage {

    /**
     * The body is parsed with an empty header section, then the given headers are added in order.
     * Message.saveKeepingMessageId then saves the changes, which may generate content headers, and
     * keeps an existing Message-ID; a message that had none keeps the generated one.
     */
    @SneakyThrows
    public static MimeMessage mimeMessage(MimeHeaderCollection headers, byte[] body) {
        Session session = Session.getDefaultInstance(new Properties());
        try (ByteArrayInputStream bodyStream = new ByteArrayInputStream(
                bodyHeadersSeparated(Objects.isNull(body) ? new byte[0] : body))) {
            MimeMessage message = new MimeMessage(session, bodyStream);
            for (MimeHeader header : headers) {
                message.addHeader(header.getName(), header.getValue());
            }
            Message.saveKeepingMessageId(message);
            return message;
        }
    }

    // Prefixes a line feed so the parsed data starts with an empty header section
    private static byte[] bodyHeadersSeparated(byte[] body) {
        // An empty body already parses with an empty header section.
        if (body.length == 0) {
            return body;
        }

        byte[] separated = new byte[body.length + 1];
        separated[0] = '\n';
        System.arraycopy(body, 0, separated, 1, body.length);
        return separated;
    }
}
