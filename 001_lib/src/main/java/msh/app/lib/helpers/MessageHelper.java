/*
 * Pulls attachment metadata and body text out of Jakarta Mail messages. scanForAttachments handles
 * a single-part message itself and passes multipart content to a recursive walk that turns each
 * leaf part with a disposition into an Attachment, reporting problems to the trace instead of
 * throwing. getBodyContent and extractContent return the message text, the latter searching nested
 * multiparts depth-first for the requested type. Both use @SneakyThrows, so checked mail and I/O
 * exceptions reach callers unchecked.
 */
package msh.app.lib.helpers;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;
import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.Message;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.lib.base.helpers.StringHelper;

public class MessageHelper {

    /**
     * Any exception here or from the recursive walk is logged as a warning. The walk's parts are
     * added only after it completes, and the single-part attachment is added last, so a failure
     * leaves the returned collection empty.
     */
    public static AttachmentCollection scanForAttachments(IMessageProcessingTrace trace, final Message message) {

        final var result = new AttachmentCollection();

        try {

            final var mimeMessage = message.getMimeMessage();

            // A single-part message counts only when its own disposition is attachment or inline;
            // any other single-part message yields an empty collection.
            if (!mimeMessage.isMimeType("multipart/*")) {

                final var disposition = mimeMessage.getDisposition();
                final var att = Objects.nonNull(disposition);

                if (att && ((disposition.equalsIgnoreCase(Part.ATTACHMENT)) || disposition.equalsIgnoreCase(Part.INLINE))) {

                    // The name is parsed from the raw Content-Disposition header rather than taken
                    // from getFileName, so it is not MIME-decoded, and an unquoted name yields the
                    // empty value.
                    final var contentDisposition = getFirstHeader(mimeMessage, "Content-Disposition");

                    final var fileName = getFileNameFromDisposition(contentDisposition);
                    final var size = mimeMessage.getSize();
                    final var contentType = mimeMessage.getContentType();
                    final var contentTransferEncoding = mimeMessage.getEncoding();

                    final var attachment = new Attachment(fileName, size, contentType, contentTransferEncoding, disposition);

                    result.add(attachment);
                }

                return result;
            }

            final var mp = ((Multipart) mimeMessage.getContent());

            result.addAll(scanForAttachmentsInternal(trace, mp));

        } catch (Exception ex) {

            trace.warning(ex.getMessage());
        }

        return result;
    }

    /**
     * Returns the header's first value, or null when the header is absent or has no values.
     */
    private static String getFirstHeader(MimeMessage mimeMessage, String headerName) throws MessagingException {
        return Optional.ofNullable(mimeMessage.getHeader(headerName))
                .filter(headers -> headers.length > 0)
                .map(headers -> headers[0])
                .orElse(null);
    }

    /**
     * Visits parts in order and descends into nested multiparts. A MessagingException on one part
     * is logged and only that part is skipped. Other exceptions, such as I/O errors from
     * getContent, propagate to the caller.
     */
    private static AttachmentCollection scanForAttachmentsInternal(IMessageProcessingTrace trace, Multipart mp) throws Exception {

        final var attachmentCollection = new AttachmentCollection();

        for (int i = 0; i < mp.getCount(); i++) {

            try {

                var bp = mp.getBodyPart(i);
                if (bp.isMimeType("multipart/*")) {

                    attachmentCollection.addAll(scanForAttachmentsInternal(trace, (Multipart) bp.getContent()));
                } else {

                    var disposition = bp.getDisposition();
                    // Parts without a disposition, such as inline body text, are not collected.
                    if (disposition != null) {

                        var bpContentType = bp.getContentType();
                        if (bpContentType != null) {

                            // Keeps only the media type, e.g. 'text/plain; charset=UTF-8' becomes
                            // 'text/plain'. The length check is needed because a value made only
                            // of ';' splits into an empty array.
                            String[] contentTypeSplit = bpContentType.split(";");
                            if (contentTypeSplit.length != 0) {

                                bpContentType = contentTypeSplit[0];
                            }
                        }

                        var filenName = bp.getFileName();
                        if (filenName != null) {

                            try {

                                // Decodes MIME encoded-words in the name. If the charset is
                                // unsupported, the exception goes to the trace and the raw name is
                                // kept.
                                filenName = MimeUtility.decodeText(filenName);

                            } catch (UnsupportedEncodingException e) {

                                trace.exception(e);
                            }

                        } else {

                            filenName = "";
                        }

                        var size = bp.getSize();
                        // -1 means the size is unknown; the whole decoded stream is then read into
                        // memory to count bytes, and the size stays -1 if that read fails.
                        if (size == -1) {

                            try (final InputStream is = bp.getInputStream()) {

                                size = is.readAllBytes().length;

                            } catch (Exception ex) {

                                trace.warning("Cannot calculate attachment size! %s", ex.getMessage());
                            }
                        }

                        var header = bp.getHeader("Content-Transfer-Encoding");
                        String contentTransferEncoding = null;
                        // Only a single Content-Transfer-Encoding value is used; an absent or
                        // repeated header leaves the encoding null.
                        if ((header != null) && (header.length == 1)) {

                            contentTransferEncoding = header[0];
                        }

                        var atachment = new Attachment(filenName, size, bpContentType, contentTransferEncoding, disposition);
                        attachmentCollection.add(atachment);
                    }
                }

            } catch (MessagingException ex) {

                trace.warning("Cannot scan attachment! %s", ex.getMessage());
            }
        }

        return attachmentCollection;
    }

    /**
     * Returns the text between 'filename="' and the next double quote, e.g. 'attachment;
     * filename="a.pdf"' gives 'a.pdf'. Each of these gives the StringHelper empty value: a null or
     * empty header, an unquoted filename=a.pdf, or a missing closing quote (indexOf gives -1 and
     * the thrown substring exception is swallowed). The match is case-sensitive.
     */
    public static String getFileNameFromDisposition(String contentDisposition) {

        var result = StringHelper.empty();
        if (StringHelper.isNullOrEmpty(contentDisposition)) {

            return result;
        }

        int begin = 0;

        final var FILENAME = "filename=\"";
        begin = contentDisposition.indexOf(FILENAME);
        if (begin < 0) {

            return result;
        }

        begin += FILENAME.length();

        int end = contentDisposition.indexOf("\"", begin);

        try {
            result = contentDisposition.substring(begin, end);
        } catch (StringIndexOutOfBoundsException ex) {}

        return result;
    }

    /**
     * String content is returned as is, whatever the message's MIME type. For a multipart, only
     * direct children are checked and the first text/html one wins, with no descent into nested
     * multiparts and no plain-text fallback; anything else gives the empty value.
     */
    @SneakyThrows
    public static String getBodyContent(MimeMessage mimeMessage) {
        Object content = mimeMessage.getContent();
        if (content instanceof String) {
            return (String) content;
        } else if (content instanceof MimeMultipart) {
            MimeMultipart multipart = (MimeMultipart) content;
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                if (bodyPart.isMimeType("text/html")) {
                    return (String) bodyPart.getContent();
                }
            }
        }
        return StringHelper.empty();
    }

    @SneakyThrows
    public static String extractContent(MimeMessage mimeMessage, final ContentFormatType contentFormatType) {

        // The switch expression has no default, so a new ContentFormatType constant will not
        // compile here until it is mapped.
        String mimeType = switch (contentFormatType) {

            case ContentFormatType.HTML -> "text/html";
            case ContentFormatType.TEXT -> "text/plain";
        };

        Object content = mimeMessage.getContent();
        // A single-part message is returned only when its type matches, e.g. asking for TEXT from
        // a text/html message gives an empty string rather than the HTML.
        if (content instanceof String && mimeMessage.isMimeType(mimeType)) {

            return (String) content;

        } else if (content instanceof MimeMultipart) {

            MimeMultipart multipart = (MimeMultipart) content;
            return extractFromMultipart(multipart, mimeType);
        }

        return "";
    }

    /**
     * Depth-first search in part order: the first part of the wanted type with String content
     * wins. In a multipart/alternative holding text/plain and then text/html, TEXT returns the
     * first and HTML the second. An empty string from a nested search lets the loop move on to
     * later siblings.
     */
    @SneakyThrows
    private static String extractFromMultipart(MimeMultipart multipart, String mimeType) {

        for (int i = 0; i < multipart.getCount(); i++) {

            BodyPart bodyPart = multipart.getBodyPart(i);
            if (bodyPart.isMimeType(mimeType) && bodyPart.getContent() instanceof String str) {

                return str;
            } else if (bodyPart.getContent() instanceof MimeMultipart nested) {

                String result = extractFromMultipart(nested, mimeType);
                if (!result.isEmpty()) {

                    return result;
                }
            }
        }

        return "";
    }
}
