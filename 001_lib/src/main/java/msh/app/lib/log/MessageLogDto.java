package msh.app.lib.log;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

import msh.app.lib.Message;

/**
 * What the message log records of a message as it arrived: ids, sender, recipients, subject and
 * its MIME content.
 */
public record MessageLogDto(String messageId, String queueId, String from, String to, String subject, byte[] mime) {

	/**
	 * The MIME content of the message as it stands now; null when there is no message or it
	 * cannot be written.
	 */
	public static byte[] mimeOf(Message message) {
		if (Objects.isNull(message) || Objects.isNull(message.getMimeMessage())) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			message.getMimeMessage().writeTo(out);
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
