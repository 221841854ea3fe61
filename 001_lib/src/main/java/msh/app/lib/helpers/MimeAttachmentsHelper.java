/*
 * Finds attachment parts in a MIME message and reads their metadata or bytes. The core is
 * partsStream, which flattens nested multiparts into a depth-first stream of leaf parts.
 * extractAttachments keeps leaves whose disposition is attachment or inline and maps each to an
 * Attachment. attachmentParts and readAttachmentContents use a wider test that also admits parts
 * with a non-blank file name, and read at most a caller-set number of bytes.
 */
package msh.app.lib.helpers;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;

public class MimeAttachmentsHelper {

    /**
     * Unlike attachmentParts, a single-part message yields an empty collection here even when its
     * own disposition is attachment.
     */
    @SneakyThrows
    public static AttachmentCollection extractAttachments(MimeMessage mimeMessage) {

        final var result = new AttachmentCollection();

        if (!mimeMessage.isMimeType("multipart/*")) {

            return result;
        }

        final var multipart = (Multipart) mimeMessage.getContent();

        partsStream(multipart)
                .filter(MimeAttachmentsHelper::isAttachment)
                .map(MimeAttachmentsHelper::toAttachment)
                .forEach(result::add);

        return result;
    }

    /**
     * Reads each attachment part into memory, one AttachmentContent per part in document order;
     * pass the same maxBytes to exceeds() to learn whether a part was cut short.
     */
    public static List<AttachmentContent> readAttachmentContents(MimeMessage mimeMessage, long maxBytes) {

        return attachmentParts(mimeMessage).stream()
                .map(part -> toContent(part, maxBytes))
                .toList();
    }

    /**
     * A single-part message is returned as the only part when it qualifies; the Part cast only
     * widens BodyPart for the list type.
     */
    @SneakyThrows
    public static List<Part> attachmentParts(MimeMessage mimeMessage) {

        if (!mimeMessage.isMimeType("multipart/*")) {

            return isAttachmentOrNamed(mimeMessage) ? List.of(mimeMessage) : List.of();
        }

        final var multipart = (Multipart) mimeMessage.getContent();

        return partsStream(multipart)
                .filter(MimeAttachmentsHelper::isAttachmentOrNamed)
                .map(Part.class::cast)
                .toList();
    }

    /**
     * Decodes MIME encoded-words; any decoding failure keeps the raw name, and a missing name
     * gives an empty string.
     */
    @SneakyThrows
    public static String fileName(Part part) {

        return Optional.ofNullable(part.getFileName())
                .map(fileName -> {

                    try {
                        return MimeUtility.decodeText(fileName);
                    } catch (Exception ex) {
                        return fileName;
                    }
                })
                .orElse("");
    }

    /**
     * A text/plain part with no disposition but the file name 'notes.txt' qualifies; one with
     * neither a disposition nor a name does not.
     */
    @SneakyThrows
    private static boolean isAttachmentOrNamed(Part part) {

        final var disposition = Optional.ofNullable(part.getDisposition()).orElse("");

        return disposition.equalsIgnoreCase(Part.ATTACHMENT)
                || disposition.equalsIgnoreCase(Part.INLINE)
                || Optional.ofNullable(part.getFileName())
                        .filter(fileName -> !fileName.isBlank())
                        .isPresent();
    }

    @SneakyThrows
    private static AttachmentContent toContent(Part part, long maxBytes) {

        final var fileName = fileName(part);
        final var contentType = Optional.ofNullable(part.getContentType())
                .map(ct -> ct.split(";")[0].trim())
                .orElse("");

        try (InputStream inputStream = part.getInputStream()) {

            // one byte past the limit so callers can detect oversized content
            final long maxBuffer = Math.min(Integer.MAX_VALUE - 16, maxBytes + 1);
            // Math.min keeps the int cast in range for very large limits. With maxBytes 1024, at
            // most 1025 bytes are read, so exceeds(1024) is true only when the part held more than
            // 1024.
            return new AttachmentContent(fileName, contentType, inputStream.readNBytes((int) maxBuffer));
        }
    }

    /**
     * Leaves come out in document order. A part whose type check fails counts as a leaf, and a
     * multipart-typed part whose content is not a Multipart contributes nothing.
     */
    @SneakyThrows
    private static Stream<BodyPart> partsStream(Multipart multipart) {

        return IntStream.range(0, multipart.getCount())
                .mapToObj(i -> getBodyPart(multipart, i))
                .flatMap(bp -> isMimeType(bp, "multipart/*")
                        ? getMultipart(bp).map(MimeAttachmentsHelper::partsStream).orElse(Stream.empty())
                        : Stream.of(bp));
    }

    /**
     * A null disposition counts as not an attachment.
     */
    @SneakyThrows
    private static boolean isAttachment(BodyPart bp) {

        return Optional.ofNullable(bp.getDisposition())
                .map(d -> d.equalsIgnoreCase(Part.ATTACHMENT) || d.equalsIgnoreCase(Part.INLINE))
                .orElse(false);
    }

    @SneakyThrows
    private static Attachment toAttachment(BodyPart bp) {

        final var fileName = resolveFileName(bp);
        final var contentType = resolveContentType(bp);
        final var contentTransferEncoding = resolveHeader(bp, "Content-Transfer-Encoding");
        final var disposition = Optional.ofNullable(bp.getDisposition()).orElse("");
        final var size = resolveSize(bp);

        return new Attachment(fileName, size, contentType, contentTransferEncoding, disposition);
    }

    @SneakyThrows
    private static String resolveFileName(BodyPart bp) {

        return Optional.ofNullable(bp.getFileName())
                .map(fileName -> {

                    try {

                        return MimeUtility.decodeText(fileName);

                    } catch (Exception ex) {

                        return fileName;
                    }
                })
                .orElse("");
    }

    @SneakyThrows
    private static String resolveContentType(BodyPart bp) {

        return Optional.ofNullable(bp.getContentType())
                .map(ct -> ct.split(";")[0].trim())
                .orElse("");
    }

    /**
     * Unlike name, type and disposition, which default to empty strings, a missing header gives
     * null here.
     */
    @SneakyThrows
    private static String resolveHeader(BodyPart bp, String headerName) {

        return Optional.ofNullable(bp.getHeader(headerName))
                .filter(h -> h.length > 0)
                .map(h -> h[0])
                .orElse(null);
    }

    /**
     * -1 from getSize means unknown, so the decoded stream is read fully to count bytes; a failed
     * read gives -1 again.
     */
    @SneakyThrows
    private static int resolveSize(BodyPart bp) {

        final var size = bp.getSize();
        if (size != -1) return size;

        try (InputStream is = bp.getInputStream()) {

            return is.readAllBytes().length;

        } catch (Exception ex) {
            return -1;
        }
    }

    @SneakyThrows
    private static BodyPart getBodyPart(Multipart mp, int i) {

        return mp.getBodyPart(i);
    }

    /**
     * Exceptions are swallowed and answered with false, so a part with an unreadable type is kept
     * as a leaf instead of aborting the whole stream.
     */
    private static boolean isMimeType(BodyPart bp, String type) {

        try {

            return bp.isMimeType(type);
        } catch (Exception ex) {
            return false;
        }
    }

    @SneakyThrows
    private static Optional<Multipart> getMultipart(BodyPart bp) {

        return Optional.of(bp.getContent())
                .filter(c -> c instanceof Multipart)
                .map(Multipart.class::cast);
    }

    /**
     * When built by toContent, content holds at most maxBytes + 1 bytes. exceeds only compares its
     * length, so it must get the limit used for reading.
     */
    public record AttachmentContent(String fileName, String contentType, byte[] content) {

        public boolean exceeds(long maxBytes) {

            return content.length > maxBytes;
        }
    }
}
