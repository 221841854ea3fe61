/*
 * Builds a processable Message from a TestMessage by assembling a JavaMail MimeMessage in order:
 * copied headers, sender, To/Cc/Bcc recipients, subject, a body shaped by the chosen protection,
 * an optional sent date, then saveChanges. fillBody chooses between plain text,
 * multipart/alternative and multipart/mixed, and it fills either the message itself or the
 * standalone part that the signed modes wrap. The returned Message also carries a participant list
 * with the sender first, and a message id that falls back to a generated one.
 */
package msh.app.lib.rulestester;

import jakarta.activation.DataHandler;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantCollection;
import msh.app.lib.ParticipantType;
import msh.app.lib.helpers.MimeProtectionBuilder;
import msh.lib.base.helpers.GuidHelper;

/**
 * Turns a {@link TestMessage} into a {@link jakarta.mail.internet.MimeMessage}-backed
 * {@link Message}.
 */
@UtilityClass
public class MessageFromTestMessageFactory
{

  @SneakyThrows
  public static Message build(TestMessage testMessage)
  {
    // The session only backs the MimeMessage under construction, and nothing here sends mail;
    // getInstance returns a fresh session, not the shared default.
    Properties properties = new Properties();
    properties.setProperty("mail.host", "localhost");
    Session session = Session.getInstance(properties);
    MimeMessage mimeMessage = new MimeMessage(session);
    // Headers are copied before the explicit setters below, so setFrom and setSubject replace any
    // From or Subject copied here; a null collection adds nothing.
    Optional.ofNullable(testMessage.headerCollection())
        .ifPresent(headerCollection -> headerCollection.forEach(header ->
    {
      try
      {
        mimeMessage.addHeader(header.getName(), header.getValue());
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }));

    // sender
    MailAddress fromAddress = MailAddress
        .parseRecipients(testMessage.from())
        .stream()
        .findFirst()
        .orElseGet(() -> MailAddress.from(Optional.ofNullable(testMessage.from()).orElse("").trim()));
    // fromAddress is the first address parsed from from; if parsing yields none, the trimmed raw
    // text (an empty string for null) goes to MailAddress.from instead.
    mimeMessage.setFrom(fromAddress);

    // recipients
    ParticipantCollection recipients = new ParticipantCollection();
    addRecipients(recipients, testMessage.to(), ParticipantType.TO);
    addRecipients(recipients, testMessage.cc(), ParticipantType.CC);
    addRecipients(recipients, testMessage.bcc(), ParticipantType.BCC);
    for (Participant participant : (Iterable<Participant>) recipients.stream()::iterator)
    {
      // Any participant type other than CC or BCC, which here can only be TO, becomes a To
      // recipient.
      RecipientType type = switch (participant.type())
      {
        case CC -> RecipientType.CC;
        case BCC -> RecipientType.BCC;
        default -> RecipientType.TO;
      };
      mimeMessage.addRecipient(type, participant.mailAddress());
    }

    // subject
    mimeMessage.setSubject(Optional.ofNullable(testMessage.subject()).orElse(""));

    // body, optionally wrapped in a cryptographic envelope
    TestMessageProtection protection = testMessage.protection();
    // protection is never null here, because TestMessage's compact constructor turns null into
    // NONE; each constant has its own branch.
    switch (protection)
    {
      case NONE ->
      {
        fillBody(mimeMessage, testMessage);
      }
      // The signed modes wrap the standalone part from body, which holds the same content NONE
      // would set directly.
      case SIGNED_SMIME -> mimeMessage.setContent(MimeProtectionBuilder.signedSmime(body(testMessage)));
      case SIGNED_PGP -> mimeMessage.setContent(MimeProtectionBuilder.signedPgp(body(testMessage)));
      // The opaque-signed and S/MIME-encrypted modes hand the whole message to the builder, and
      // fillBody is not called for them here.
      case SIGNED_OPAQUE_SMIME -> MimeProtectionBuilder.signedOpaqueSmime(mimeMessage);
      case ENCRYPTED_SMIME -> MimeProtectionBuilder.encryptedSmime(mimeMessage);
      // encryptedPgp takes no body, so the test text, html and attachments never reach the message
      // in this mode.
      case ENCRYPTED_PGP -> mimeMessage.setContent(MimeProtectionBuilder.encryptedPgp());
    }

    if (Objects.nonNull(testMessage.sentDate()))
    {
      mimeMessage.setSentDate(Date.from(testMessage.sentDate().toInstant()));
    }
    // saveChanges must follow all content and header edits, so that JavaMail derives headers such
    // as MIME-Version and Content-Type from what was set.
    mimeMessage.saveChanges();

    // all participants, sender first
    ParticipantCollection participants = new ParticipantCollection();
    participants.add(new Participant(ParticipantType.FROM, fromAddress));
    participants.addAll(recipients);

    // A null or blank id, for example "  ", is replaced by GuidHelper.random12; this id goes to
    // Message apart from the MIME headers.
    String messageId = Optional.ofNullable(testMessage.messageId())
        .filter(id -> !id.isBlank())
        .orElseGet(GuidHelper::random12);

    return new Message(messageId, mimeMessage, participants);
  }

  // The body part a signature wraps: a standalone part holding the same text/html/attachments that
  // fillBody would set as the whole message content.
  @SneakyThrows
  private static MimeBodyPart body(TestMessage testMessage)
  {
    MimeBodyPart part = new MimeBodyPart();
    fillBody(part, testMessage);
    return part;
  }

  // Fills a content carrier (a MimeMessage or a standalone MimeBodyPart) with the test text/html and
  // the test attachments: a lone text/plain part, an alternative pair, or either body
  // mixed together with attachments inside a multipart/mixed.
  @SneakyThrows
  private static void fillBody(MimePart target, TestMessage testMessage)
  {
    String html = Optional.ofNullable(testMessage.html()).orElse("");
    String text = Optional.ofNullable(testMessage.text()).orElse("");
    // Only blank html counts as missing: html "  " makes plainTextOnly true, and empty text is
    // still written as an empty text/plain body.
    boolean plainTextOnly = html.isBlank();

    AttachmentCollection attachments = testMessage.attachmentsCollection();
    if (Objects.isNull(attachments) || attachments.isEmpty())
    {
      if (plainTextOnly)
      {
        target.setText(text, "utf-8", "plain");
        return;
      }
      target.setContent(alternative(text, html));
      return;
    }

    // With attachments, the same text or alternative body becomes the first part of a
    // multipart/mixed, followed by one part per attachment in collection order.
    MimeBodyPart bodyPart = new MimeBodyPart();
    if (plainTextOnly)
    {
      bodyPart.setText(text, "utf-8", "plain");
    }
    else
    {
      bodyPart.setContent(alternative(text, html));
    }

    MimeMultipart mixed = new MimeMultipart("mixed");
    mixed.addBodyPart(bodyPart);
    for (Attachment attachment : attachments)
    {
      String contentType = Optional
          .ofNullable(attachment.contentType())
          .orElse("application/octet-stream");
      MimeBodyPart attachmentPart = new MimeBodyPart();
      attachmentPart.setDataHandler(new DataHandler(new ByteArrayDataSource(contentOf(attachment), contentType)));
      attachmentPart.setFileName(attachment.fileName());
      mixed.addBodyPart(attachmentPart);
    }
    target.setContent(mixed);
  }

  /**
   * Returns the attachment's own bytes; when content is null, it returns a zero-filled array of
   * the declared size, so size 1024 gives 1024 zero bytes and size -5 gives an empty array.
   */
  private static byte[] contentOf(Attachment attachment)
  {

    return Optional
        .ofNullable(attachment.content())
        .orElseGet(() -> new byte[Math.max(0, attachment.size())]);
  }

  /**
   * Text goes in before html; in multipart/alternative later parts are preferred, so html-capable
   * readers show the html.
   */
  @SneakyThrows
  private static MimeMultipart alternative(String text, String html)
  {
    MimeBodyPart textPart = new MimeBodyPart();
    textPart.setText(text, "utf-8", "plain");

    MimeBodyPart htmlPart = new MimeBodyPart();
    htmlPart.setText(html, "utf-8", "html");

    MimeMultipart multipart = new MimeMultipart("alternative");
    multipart.addBodyPart(textPart);
    multipart.addBodyPart(htmlPart);
    return multipart;
  }

  /**
   * Each address parsed from the string becomes one participant of the given type, appended in
   * parse order.
   */
  private static void addRecipients(ParticipantCollection recipients, String addresses, ParticipantType type)
  {

    MailAddress.parseRecipients(addresses)
        .stream()
        .map(address -> new Participant(type, address))
        .forEach(recipients::add);
  }

}
