/*
 * Builds jakarta.mail MimeMessage objects from plain string fields through a fluent builder, and
 * reads sender, recipients, sent date and headers back out of a message as strings. The builder
 * setters only store values. build() then creates the message and adds the sender, recipients and
 * subject. It picks the body structure, adds the custom headers and the sent date, and finishes
 * with saveChanges. The body is plain text, HTML, or multipart/alternative when both are present.
 * It is wrapped in multipart/mixed only when there are attachments. The static readers fall back
 * to an empty string, an empty collection or the current time instead of returning null.
 */
package msh.app.lib.helpers;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.MailAddress;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;

import org.apache.commons.lang3.StringUtils;

public class MimeMessageHelper {

    /**
     * Each call returns a fresh Builder; its constructor is private, so this is the only way to
     * get one.
     */
    public static Builder builder() {
        return new Builder();
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Builder {

        private String from;
        private String to;
        private String cc;
        private String bcc;
        private String subject;
        private String text;
        private String html;
        private LocalDateTime sentDate;
        /**
         * Both collections start empty so build() can test and iterate them directly; the setters
         * replace them with whatever is passed.
         */
        private AttachmentCollection attachments = new AttachmentCollection();
        private MimeHeaderCollection headers = new MimeHeaderCollection();

        /**
         * SneakyThrows lets the checked MessagingException escape the forEach lambda in build(),
         * which cannot throw checked exceptions itself.
         */
        @SneakyThrows
        private static void addBodyPart(MimeMultipart multiPart, MimeBodyPart bodyPart) {
            multiPart.addBodyPart(bodyPart);
        }

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder to(String to) {
            this.to = to;
            return this;
        }

        public Builder cc(String cc) {
            this.cc = cc;
            return this;
        }

        public Builder bcc(String bcc) {
            this.bcc = bcc;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder html(String html) {
            this.html = html;
            return this;
        }

        public Builder attachments(AttachmentCollection attachments) {
            this.attachments = attachments;
            return this;
        }

        public Builder headers(MimeHeaderCollection headers) {
            this.headers = headers;
            return this;
        }

        public Builder sentDate(LocalDateTime sentDate) {
            this.sentDate = sentDate;
            return this;
        }

        @SneakyThrows
        public MimeMessage build() {
            Properties sessionProperties = new Properties();
            sessionProperties.setProperty("mail.host", "localhost");
            MimeMessage msg = new MimeMessage(Session.getInstance(sessionProperties));

            // A blank sender leaves From unset; a malformed one makes the InternetAddress
            // constructor throw, which SneakyThrows rethrows unchecked.
            if (StringUtils.isNotBlank(from))
                msg.setFrom(new InternetAddress(from));

            // addRecipients appends, so each kind is added once here; blank fields add nothing.
            setRecipients(msg, Message.RecipientType.TO, to);
            setRecipients(msg, Message.RecipientType.CC, cc);
            setRecipients(msg, Message.RecipientType.BCC, bcc);

            if (StringUtils.isNotBlank(subject))
                msg.setSubject(subject, "UTF-8");

            // With no attachments the body goes straight on the message; otherwise it becomes the
            // first part of multipart/mixed, followed by one part per attachment in collection
            // order, and attachments whose content is null are dropped.
            if (attachments.isEmpty()) {
                setBodyContent(msg);
            } else {
                MimeMultipart multipart = new MimeMultipart("mixed");
                multipart.addBodyPart(buildBodyPart());
                attachments.stream()
                        .filter(attachment -> attachment.content() != null)
                        .map(MimeMessageHelper::toAttachmentBodyPart)
                        .forEach(attachmentBodyPart -> addBodyPart(multipart, attachmentBodyPart));
                msg.setContent(multipart);
            }

            // addHeader appends rather than replaces, so a name that is already present gets a
            // second value.
            for (MimeHeader header : headers) {
                msg.addHeader(header.getName(), header.getValue());
            }

            // LocalDateTime carries no zone, so it is read in the JVM default zone: 10:00 with a
            // default of UTC+2 is stored as 08:00 UTC.
            if (Objects.nonNull(sentDate))
                msg.setSentDate(Date.from(sentDate.atZone(ZoneId.systemDefault()).toInstant()));

            // Must come last: saveChanges derives headers such as MIME-Version and Content-Type
            // from the content set above.
            msg.saveChanges();
            return msg;
        }

        /**
         * Both bodies present gives multipart/alternative; HTML alone gives text/html; otherwise
         * plain text, where a null or blank text becomes an empty body.
         */
        private void setBodyContent(MimeMessage msg) throws MessagingException {
            boolean hasText = StringUtils.isNotBlank(text);
            boolean hasHtml = StringUtils.isNotBlank(html);
            if (hasText && hasHtml) {
                msg.setContent(buildAlternativeMultipart());
            } else if (hasHtml) {
                msg.setContent(html, "text/html; charset=UTF-8");
            } else {
                msg.setText(StringUtils.defaultString(text), "UTF-8");
            }
        }

        /**
         * Same three cases as setBodyContent, but for the first part inside multipart/mixed, so
         * plain text is set as content with an explicit charset.
         */
        private MimeBodyPart buildBodyPart() throws MessagingException {
            MimeBodyPart bodyPart = new MimeBodyPart();
            boolean hasText = StringUtils.isNotBlank(text);
            boolean hasHtml = StringUtils.isNotBlank(html);
            if (hasText && hasHtml) {
                bodyPart.setContent(buildAlternativeMultipart());
            } else if (hasHtml) {
                bodyPart.setContent(html, "text/html; charset=UTF-8");
            } else {
                bodyPart.setContent(StringUtils.defaultString(text), "text/plain; charset=UTF-8");
            }
            return bodyPart;
        }

        /**
         * Text comes before HTML because readers of multipart/alternative prefer the last part
         * they can show.
         */
        private MimeMultipart buildAlternativeMultipart() throws MessagingException {
            MimeMultipart alternative = new MimeMultipart("alternative");

            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setContent(text, "text/plain; charset=UTF-8");

            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html, "text/html; charset=UTF-8");

            alternative.addBodyPart(textPart);
            alternative.addBodyPart(htmlPart);
            return alternative;
        }

        /**
         * The string is split into addresses by MailAddress.parseRecipients, and its result is
         * converted to an Address array for addRecipients.
         */
        private void setRecipients(MimeMessage msg, Message.RecipientType type, String recipients) throws MessagingException {
            if (StringUtils.isBlank(recipients)) return;
            msg.addRecipients(type, MailAddress.parseRecipients(recipients).toArray(Address[]::new));
        }
    }

    /**
     * Wraps the attachment bytes with its own content type and marks the part as an attachment
     * carrying the given file name.
     */
    @SneakyThrows
    private static MimeBodyPart toAttachmentBodyPart(Attachment attachment) {
        MimeBodyPart bodyPart = new MimeBodyPart();
        ByteArrayDataSource dataSource = new ByteArrayDataSource(attachment.content(), attachment.contentType());
        bodyPart.setDataHandler(new DataHandler(dataSource));
        bodyPart.setFileName(attachment.fileName());
        bodyPart.setDisposition(Part.ATTACHMENT);
        return bodyPart;
    }

    /**
     * A message without a Date header yields the current time, so callers never get null.
     */
    @SneakyThrows
    public static ZonedDateTime getSentDate(MimeMessage mimeMessage) {
        return Optional.ofNullable(mimeMessage.getSentDate())
                .map(sentDate -> sentDate.toInstant().atZone(ZoneId.systemDefault()))
                .orElseGet(ZonedDateTime::now);
    }

    /**
     * Returns only the bare address of the first From entry, or an empty string when there is
     * none; the cast assumes an InternetAddress.
     */
    @SneakyThrows
    public static String getFrom(MimeMessage message) {
        return Optional.ofNullable(message.getFrom())
                .filter(addresses -> addresses.length > 0)
                .map(addresses -> ((InternetAddress) addresses[0]).getAddress())
                .orElse(StringUtils.EMPTY);
    }

    /**
     * Personal names are dropped and the bare addresses are joined with commas and no spaces; a
     * missing header gives an empty string.
     */
    @SneakyThrows
    public static String getRecipients(MimeMessage message, Message.RecipientType recipientType) {
        return Optional.ofNullable(message.getRecipients(recipientType))
                .map(list -> Arrays.stream(list).map(recipient -> ((InternetAddress)recipient).getAddress()).collect(Collectors.joining(",")))
                .orElse(StringUtils.EMPTY);
    }

    /**
     * Copies headers in message order; any exception silently ends the copy, leaving the headers
     * read so far.
     */
    public static MimeHeaderCollection getHeaderCollection(MimeMessage mimeMessage) {
        MimeHeaderCollection mimeHeaderCollection = new MimeHeaderCollection();
        try {
            Enumeration<Header> headers = mimeMessage.getAllHeaders();
            while (headers.hasMoreElements()) {
                Header header = headers.nextElement();
                mimeHeaderCollection.add(new MimeHeader(header.getName(), header.getValue()));
            }
        } catch (Exception ignored) {
        }
        return mimeHeaderCollection;
    }

}
