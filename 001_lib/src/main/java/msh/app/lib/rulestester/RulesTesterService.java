/*
 * Runs one Message through a MessageProcessor built from the injected dependencies, with a logger
 * made of rules-tester parts and both persistence hooks empty, and turns the outcome into a
 * TestMessage. Before processing it takes a snapshot of the MIME bytes and detects the protection.
 * Afterwards it takes a second snapshot, renders the trace, extracts html and text, and reads
 * subject, sender, the To/Cc/Bcc headers, all headers, attachments and sent date from the
 * processed message.
 */
package msh.app.lib.rulestester;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.time.ZonedDateTime;
import java.util.Optional;

import lombok.AllArgsConstructor;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.AttachmentLoaderService;
import msh.app.lib.action.AttachmentSaverService;
import msh.app.lib.action.ProcessRunnerService;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.helpers.MimeMessageHtmlExtractor;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.log.MessageLogger;
import msh.app.lib.log.ProcessingTraceRenderer;
import msh.app.lib.processor.MessageProcessor;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.templates.ContentFormatType;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * Runs the full {@link MessageProcessor} pipeline against a test message with the message logging stubbed, then captures the
 * rendered trace, the attachments and the final
 * headers/subject/body for display.
 */
@AllArgsConstructor
public class RulesTesterService
{
  /**
   * The dependencies are only stored; each proceed call hands them to a new MessageProcessor, and
   * the context is passed through getAs(IEnvContext.class).
   */
  private final IContext context;
  private final IPostfixMilterSettings postfixMilterSettings;
  private final ILicense license;
  private final DirectoryServiceCacheQueryService directoryServiceCacheQueryService;
  private final ThresholdProtector thresholdProtector;
  private final SendMessageService sendMessageService;
  private final ProcessRunnerService processRunnerService;
  private final AttachmentSaverService attachmentSaverService;
  private final AttachmentLoaderService attachmentLoaderService;

  public TestMessage proceed(Message message)
  {
    MessageLogger messageLogger = new MessageLogger(new RulesTesterMessageLogCreator(), new RulesTesterDeleteFilesRotator(), null);
    // The before-snapshot and the protection are both read before processing, so the result
    // reports the protection the message arrived with.
    byte[] mimeBefore = mimeOf(message.getMimeMessage());
    TestMessageProtection protection = TestMessageProtection.of(message.getMimeMessage());
    // The empty braces make an anonymous subclass that overrides nothing; the two trailing method
    // references are the hooks below, and both do nothing.
    MessageProcessor messageProcessor = new MessageProcessor(context.getAs(IEnvContext.class),
                                                             license,
                                                             postfixMilterSettings,
                                                             messageLogger,
                                                             thresholdProtector,
                                                             null,
                                                             directoryServiceCacheQueryService,
                                                             sendMessageService,
                                                             processRunnerService, attachmentSaverService, attachmentLoaderService,
                                                             this::prepareMessageLogDto, this::persistMessageContentIfNeeded)
    {
    };
    MessageProcessor.MilterHandlerStatusResponse statusResponse = messageProcessor.proceed(message);
    // A null message in the response means the input message is used for everything read below.
    Message processedMessage = Optional.ofNullable(statusResponse.message()).orElse(message);
    jakarta.mail.internet.MimeMessage mimeMessage = processedMessage.getMimeMessage();
    byte[] mimeAfter = mimeOf(mimeMessage);
    String finalTrace = ProcessingTraceRenderer.render(processedMessage.getProcessingTrace());
    String html = MimeMessageHtmlExtractor.extract(mimeMessage, ContentFormatType.HTML).orElse("");
    String text = MimeMessageHtmlExtractor.extract(mimeMessage, ContentFormatType.TEXT).orElse("");
    String subject = processedMessage.getSubject();
    String from = processedMessage.getSender().getAddress();
    // getOneHeader gives a single To, Cc or Bcc value, or an empty string when that header is
    // absent.
    String to = processedMessage.getOneHeader(Header.TO).map(MimeHeader::getValue).orElse("");
    String cc = processedMessage.getOneHeader(Header.CC).map(MimeHeader::getValue).orElse("");
    String bcc = processedMessage.getOneHeader(Header.BCC).map(MimeHeader::getValue).orElse("");
    MimeHeaderCollection headerCollection = processedMessage.getHeaderCollection();
    AttachmentCollection attachmentsCollection = processedMessage.getAttachmentCollection();
    ZonedDateTime sentDate = processedMessage.getSentDate();
    // The status text comes from the processed message's own handler status type, not from
    // statusResponse.
    return new TestMessage(processedMessage.getMilterHandlerStatus()
                                           .getType()
                                           .toString(),
                           processedMessage.getMessageID(),
                           finalTrace,
                           sentDate,
                           from,
                           to,
                           cc,
                           bcc,
                           subject,
                           html,
                           text,
                           headerCollection,
                           attachmentsCollection,
                           mimeBefore,
                           mimeAfter,
                           protection);
  }

  // Serialised MIME bytes of the message; null if it cannot be serialised.
  private byte[] mimeOf(jakarta.mail.internet.MimeMessage mimeMessage)
  {
    // Any failure while writing, including a null message, yields null, so mimeBefore and
    // mimeAfter may be null in the result.
    try (java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream())
    {
      mimeMessage.writeTo(out);
      return out.toByteArray();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Does nothing with the request; prepareMessageLogDto below is likewise empty.
   */
  private void persistMessageContentIfNeeded(MessageProcessor.PersistMessageContentRequest persistMessageContentRequest)
  {
  }

  private void prepareMessageLogDto(Message message)
  {
  }
}
