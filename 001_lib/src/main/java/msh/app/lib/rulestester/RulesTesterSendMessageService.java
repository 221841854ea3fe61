/*
 * During rule tests each message is finalized, serialized to raw MIME bytes and turned into a
 * TestMessage that the consumer collects, so the tester can show what the rules would have sent.
 * Nothing goes over the network. When a trace is set, each kept message is also noted there.
 */
package msh.app.lib.rulestester;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import msh.app.lib.ServerConfig;
import msh.app.lib.helpers.MimeAttachmentsHelper;
import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.helpers.MimeMessageHtmlExtractor;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.templates.ContentFormatType;

/**
 * Sends nothing: each message that the rules send is handed, as a {@link TestMessage} with status
 * "Sent", to the consumer (the rules tester's message list).
 */
@RequiredArgsConstructor
public class RulesTesterSendMessageService implements SendMessageService {

	/**
	 * Called directly on the sending thread, once per message that reaches it.
	 */
	private final Consumer<TestMessage> consumer;

	/**
	 * Optional; when null, send still hands the message to the consumer but writes no trace line.
	 */
	@Setter
	private IMessageProcessingTrace messageProcessingTrace;

	@Setter
	private ServerConfig serverConfig;

	@Override
	public void send(MimeMessage message) {
		try {
			// Updates the headers, such as Message-ID, before they are read and the bytes written,
			// so the captured copy shows what a real send would carry.
			message.saveChanges();
			final var mime = new ByteArrayOutputStream();
			// The whole message in RFC 822 form, kept as the raw bytes of the TestMessage.
			message.writeTo(mime);
			// A null subject and a missing HTML or text part become empty strings, not null.
			consumer.accept(new TestMessage("Sent",
					message.getMessageID(),
					"",
					MimeMessageHelper.getSentDate(message),
					MimeMessageHelper.getFrom(message),
					MimeMessageHelper.getRecipients(message, RecipientType.TO),
					MimeMessageHelper.getRecipients(message, RecipientType.CC),
					MimeMessageHelper.getRecipients(message, RecipientType.BCC),
					Objects.toString(message.getSubject(), ""),
					MimeMessageHtmlExtractor.extract(message, ContentFormatType.HTML).orElse(""),
					MimeMessageHtmlExtractor.extract(message, ContentFormatType.TEXT).orElse(""),
					MimeMessageHelper.getHeaderCollection(message),
					MimeAttachmentsHelper.extractAttachments(message),
					null,
					mime.toByteArray(),
					TestMessageProtection.of(message)));
			if (Objects.nonNull(messageProcessingTrace)) {
				messageProcessingTrace.info("Message '%s' to %s kept by the rules tester.", message.getSubject(),
						MimeMessageHelper.getRecipients(message, RecipientType.TO));
			}
		} catch (MessagingException | IOException e) {
			// Turned unchecked, as the SendMessageService contract asks; a failure before accept
			// means the consumer never sees the message.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
