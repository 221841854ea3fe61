/*
 * Keeps the rule tester's test messages in two places. addFirst writes each message's before and
 * after MIME bytes to files through TestMessageFileStore, then saves a metadata row holding the
 * two returned refs. getAll turns rows into light TestMessage summaries, and findDetail reads and
 * parses both files into MessagePicture views only when one message is opened. remove and clear
 * read the refs from the rows to delete the files before deleting the rows. Sent dates are stored
 * as epoch milliseconds and read back in the system default zone.
 */
package msh.zr.web.service;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.helpers.MimeAttachmentsHelper;
import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.helpers.MimeMessageHtmlExtractor;
import msh.app.lib.rulestester.TestMessage;
import msh.app.lib.rulestester.TestMessageProtection;
import msh.app.lib.templates.ContentFormatType;
import msh.zr.web.entity.web.TestMessageEntity;
import msh.zr.web.repository.web.TestMessageRepository;
import msh.zr.web.views.rulestester.MessagePicture;
import msh.zr.web.views.rulestester.TestMessageDetail;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The rule-tester picture store, listed newest-first, one record per test.
 * Metadata rows live in the web database; the MIME picture bytes live in files
 * (see {@link TestMessageFileStore}). Listing reads only the header columns, never
 * the MIME — the detail view parses the pictures on demand.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestMessageStore {

    private final TestMessageRepository repository;
    private final TestMessageFileStore fileStore;

    /** Stores the before/after MIME files and saves the metadata row for a new test message. */
    @Transactional("webTransactionManager")
    public void addFirst(TestMessage message) {
        // The file names are the message id plus "-before" or "-after". The file store turns
        // characters other than letters, digits, dot, underscore and hyphen into underscores. It
        // returns null for a null or empty picture or a failed write, and that null ref is saved
        // in the row, so the detail view later shows an empty picture for that side.
        String beforeRef = fileStore.write(message.messageId() + "-before", message.mimeBefore());
        String afterRef = fileStore.write(message.messageId() + "-after", message.mimeAfter());
        // The second value is the current time in milliseconds when the test is stored, kept apart
        // from the message's own sent date, which sentMillis converts and which may be null.
        TestMessageEntity entity = new TestMessageEntity(
                message.messageId(),
                System.currentTimeMillis(),
                nullToEmpty(message.status()),
                sentMillis(message.sentDate()),
                nullToEmpty(message.from()),
                nullToEmpty(message.to()),
                nullToEmpty(message.cc()),
                nullToEmpty(message.bcc()),
                nullToEmpty(message.subject()),
                message.finalTrace(),
                beforeRef,
                afterRef);
        repository.save(entity);
    }

    @Transactional(transactionManager = "webTransactionManager", readOnly = true)
    public List<TestMessage> getAll() {
        // Rows come back newest-first by creation time, so the most recently added test leads the
        // list.
        return repository.findAllByOrderByCreatedAtDesc().stream()
                .map(this::toSummary)
                .toList();
    }

    /** Parses both pictures' MIME on demand — how the heavy MIME bodies stay off the list path. */
    @Transactional(transactionManager = "webTransactionManager", readOnly = true)
    public Optional<TestMessageDetail> findDetail(String messageId) {
        return repository.findById(messageId).map(this::toDetail);
    }

    @Transactional("webTransactionManager")
    public void remove(String messageId) {
        // The files are deleted while their refs can still be read from the entity. An unknown id
        // does nothing, and a failed file delete is only logged by the file store, so the row is
        // removed anyway.
        repository.findById(messageId).ifPresent(entity -> {
            fileStore.delete(entity.getBeforeRef());
            fileStore.delete(entity.getAfterRef());
            repository.delete(entity);
        });
    }

    @Transactional("webTransactionManager")
    public void clear() {
        // Every row is loaded first only to collect its two refs, because after deleteAll nothing
        // would point to the files any more.
        repository.findAll().forEach(entity -> {
            fileStore.delete(entity.getBeforeRef());
            fileStore.delete(entity.getAfterRef());
        });
        repository.deleteAll();
    }

    // header metadata only (cheap); picture bytes stay out — detail reads them on demand
    private TestMessage toSummary(TestMessageEntity entity) {
        // The two empty strings and the empty header and attachment collections take the place of
        // body and MIME data that the list never reads from the files.
        return new TestMessage(
                entity.getStatus(),
                entity.getId(),
                nullToEmpty(entity.getFinalTrace()),
                sentDate(entity.getSentDate()),
                entity.getSender(),
                entity.getRecipientTo(),
                entity.getRecipientCc(),
                entity.getRecipientBcc(),
                entity.getSubject(),
                "", "",
                new MimeHeaderCollection(),
                new AttachmentCollection());
    }

    private TestMessageDetail toDetail(TestMessageEntity entity) {
        return new TestMessageDetail(
                entity.getId(),
                entity.getStatus(),
                sentDate(entity.getSentDate()),
                nullToEmpty(entity.getFinalTrace()),
                picture(entity.getBeforeRef()),
                picture(entity.getAfterRef()));
    }

    private MessagePicture picture(String ref) {
        // A null or blank ref, or a file that is gone, ends here as the empty picture with size 0.
        byte[] bytes = fileStore.read(ref).orElse(null);
        if (Objects.isNull(bytes)) return emptyPicture();
        // Any failure while parsing or extracting is logged and also yields the empty picture, so
        // one unreadable file does not break the whole detail view.
        try {
            MimeMessage mime = parseMime(bytes);
            // The size reported is the raw byte count of the stored file; for example, a 2048-byte
            // .eml gives 2048 even if its bodies are small.
            return new MessagePicture(
                    bytes.length,
                    nullToEmpty(MimeMessageHelper.getFrom(mime)),
                    nullToEmpty(MimeMessageHelper.getRecipients(mime, Message.RecipientType.TO)),
                    nullToEmpty(MimeMessageHelper.getRecipients(mime, Message.RecipientType.CC)),
                    nullToEmpty(MimeMessageHelper.getRecipients(mime, Message.RecipientType.BCC)),
                    nullToEmpty(mime.getSubject()),
                    MimeMessageHtmlExtractor.extract(mime, ContentFormatType.HTML).orElse(""),
                    MimeMessageHtmlExtractor.extract(mime, ContentFormatType.TEXT).orElse(""),
                    MimeMessageHelper.getHeaderCollection(mime),
                    MimeAttachmentsHelper.extractAttachments(mime),
                    TestMessageProtection.of(mime));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return emptyPicture();
        }
    }

    private MessagePicture emptyPicture() {
        return new MessagePicture(0, "", "", "", "", "", "", "",
                new MimeHeaderCollection(), new AttachmentCollection(), TestMessageProtection.NONE);
    }

    private MimeMessage parseMime(byte[] mime) throws Exception {
        Properties properties = new Properties();
        // A new Session is built from these properties on every parse; the MimeMessage is then
        // read directly from the stored bytes.
        properties.setProperty("mail.host", "localhost");
        return new MimeMessage(Session.getInstance(properties), new ByteArrayInputStream(mime));
    }

    private Long sentMillis(ZonedDateTime sentDate) {
        // Null passes through so a message without a sent date stores no value; otherwise the
        // instant becomes epoch milliseconds, e.g. one second after the epoch gives 1000.
        return Objects.isNull(sentDate) ? null : sentDate.toInstant().toEpochMilli();
    }

    private ZonedDateTime sentDate(Long millis) {
        // The inverse of sentMillis: 1000 becomes the same instant shown in the server's default
        // zone, so the displayed offset follows the machine, not the original message.
        return Objects.isNull(millis) ? null
                : ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    private String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }
}
