/*
 * An immutable record that holds one rules-tester message, both as the input to
 * MessageFromTestMessageFactory.build and as the result RulesTesterService.proceed returns. The
 * shorter constructors chain into the canonical one, filling in NONE for protection and null for
 * the MIME snapshots, and withProtection copies the record with only the protection changed.
 */
package msh.app.lib.rulestester;

import java.time.ZonedDateTime;
import java.util.Objects;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeHeaderCollection;

/**
 * One rules-tester message: the pipeline status, the message-id, the final rendered trace, the
 * headers, its text and html and its attachments.
 * <br>
 * - mimeBefore: The message before processing.
 * - mimeAfter: The message after processing.
 */
public record TestMessage(String status,
                          String messageId,
                          String finalTrace,
                          ZonedDateTime sentDate,
                          String from,
                          String to,
                          String cc,
                          String bcc,
                          String subject,
                          String html,
                          String text,
                          MimeHeaderCollection headerCollection,
                          AttachmentCollection attachmentsCollection,
                          byte[] mimeBefore,
                          byte[] mimeAfter,
                          TestMessageProtection protection)
{

  // Attachment size limit in bytes (10 MiB).
  public static final long MAX_ATTACHMENT_SIZE_BYTES = 10 * 1024 * 1024;

  /**
   * Every constructor, including a call to withProtection(null), ends here, so protection is never
   * null; the factory's switch relies on this.
   */
  public TestMessage
  {
    // a null protection is the plain, unprotected message
    protection = Objects.requireNonNullElse(protection, TestMessageProtection.NONE);
  }

  /**
   * An unprotected test message.
   */
  public TestMessage(String status,
                     String messageId,
                     String finalTrace,
                     ZonedDateTime sentDate,
                     String from,
                     String to,
                     String cc,
                     String bcc,
                     String subject,
                     String html,
                     String text,
                     MimeHeaderCollection headerCollection,
                     AttachmentCollection attachmentsCollection,
                     byte[] mimeBefore,
                     byte[] mimeAfter)
  {
    // Chains into the canonical constructor with NONE, the same value a null protection would get.
    this(status, messageId, finalTrace, sentDate, from, to, cc, bcc, subject, html, text,
        headerCollection, attachmentsCollection, mimeBefore, mimeAfter, TestMessageProtection.NONE);
  }

  /**
   * Chains through the unprotected form, which leaves both MIME snapshots null and protection
   * NONE.
   */
  public TestMessage(String status,
                     String messageId,
                     String finalTrace,
                     ZonedDateTime sentDate,
                     String from,
                     String to,
                     String cc,
                     String bcc,
                     String subject,
                     String html,
                     String text,
                     MimeHeaderCollection headerCollection,
                     AttachmentCollection attachmentsCollection)
  {
    this(status, messageId, finalTrace, sentDate, from, to, cc, bcc, subject, html, text,
        headerCollection, attachmentsCollection, null, null);
  }

  /**
   * Returns a new record that differs only in protection; the byte arrays and collections are
   * shared with this one, not copied, and a null value becomes NONE.
   */
  public TestMessage withProtection(TestMessageProtection value)
  {
    return new TestMessage(status, messageId, finalTrace, sentDate, from, to, cc, bcc, subject, html, text,
        headerCollection, attachmentsCollection, mimeBefore, mimeAfter, value);
  }
}
