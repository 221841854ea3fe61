/*
 * Fills templates in the text and HTML bodies of a MIME message in place and embeds any cid images
 * that the HTML processor reports. proceed dispatches on the top-level content: a plain or HTML
 * string is rewritten directly, and a multipart is walked recursively, skipping parts marked as
 * attachments. File names for new image parts come from one ImageFileNames built before any
 * change. The charset written back depends on encodingConvertType.
 */
package msh.app.lib.action.template;

import jakarta.activation.DataHandler;
import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import msh.app.lib.EncodingConvertType;
import msh.app.lib.variables.VariablesParser;

@RequiredArgsConstructor
public class TemplateProcessor {

    private final TextTemplateProcessor textTemplateProcessor;

    private final HtmlTemplateProcessor htmlTemplateProcessor;

    private final EncodingConvertType encodingConvertType;

    private final VariablesParser variablesParser;

    @SneakyThrows
    public MimeMessage proceed(MimeMessage mimeMessage) {
        var content = mimeMessage.getContent();

        var modified = false;
        // Built before any rewriting so it sees the message's own file names, and its counter is
        // shared by every image added to this message.
        var imageNames = ImageFileNames.of(mimeMessage);

        if (content instanceof String text && mimeMessage.isMimeType("text/plain")) {
            String finalContent = textTemplateProcessor.prepare(text, variablesParser);
            mimeMessage.setText(finalContent, extractCharset(mimeMessage));
            modified = true;
        }
        else if (content instanceof String html && mimeMessage.isMimeType("text/html")) {
            modified = applyHtmlContent(mimeMessage, html, imageNames);
        }
        else if (content instanceof MimeMultipart multipart) {
            modified = processMultipart(multipart, imageNames);
        }

        // saveChanges refreshes headers such as Content-Type to match the rewritten structure, and
        // it is skipped when no body was changed.
        if (modified) {
            mimeMessage.saveChanges();
        }
        return mimeMessage;
    }

    @SneakyThrows
    private boolean processMultipart(MimeMultipart multipart, ImageFileNames imageNames) {
        // The count is read once, so image parts appended to this multipart while its children are
        // processed are not visited. reduce does not short-circuit, so every non-attachment part
        // is processed even after one has returned true.
        return IntStream.range(0, multipart.getCount())
                .mapToObj(i -> safeGetBodyPart(multipart, i))
                .flatMap(Optional::stream)
                .filter(this::isNotAttachment)
                .map(bodyPart -> processBodyPart(bodyPart, multipart, imageNames))
                .reduce(false, Boolean::logicalOr);
    }

    @SneakyThrows
    private boolean processBodyPart(BodyPart bodyPart, MimeMultipart parent, ImageFileNames imageNames) {
        var content = bodyPart.getContent();

        // Nested multiparts reuse the same image names, so numbering continues across levels.
        if (content instanceof MimeMultipart nestedMultipart) {
            return processMultipart(nestedMultipart, imageNames);
        }

        if (bodyPart.isMimeType("text/plain") && content instanceof String text) {
            var charset = extractCharset(bodyPart);
            var finalContent = textTemplateProcessor.prepare(text, variablesParser);
            ((MimeBodyPart) bodyPart).setText(finalContent, charset, "plain");
            return true;
        }

        if (bodyPart.isMimeType("text/html") && content instanceof String htmlContent) {
            return applyHtmlToBodyPart(bodyPart, htmlContent, parent, imageNames);
        }
        return false;
    }

    @SneakyThrows
    private boolean applyHtmlContent(MimeMessage mimeMessage, String html, ImageFileNames imageNames) {
        var charset = extractCharset(mimeMessage);
        var finalContent = htmlTemplateProcessor.prepare(html, variablesParser);

        // When the HTML refers to cid images, the single body is replaced by a multipart/related
        // that holds the HTML and then the images.
        if (htmlTemplateProcessor.hasCidImages()) {
            mimeMessage.setContent(relatedWithCidImages(finalContent, charset, htmlTemplateProcessor.getCidImages(), imageNames));
        }
        else {
            mimeMessage.setText(finalContent, charset, "html");
        }
        return true;
    }

    @SneakyThrows
    private boolean applyHtmlToBodyPart(BodyPart htmlBodyPart, String htmlMimeContent, MimeMultipart parent, ImageFileNames imageNames) {
        var charset = extractCharset(htmlBodyPart);
        var finalHtmlMimeContent = htmlTemplateProcessor.prepare(htmlMimeContent, variablesParser);

        var mimeHtmlBodyPart = (MimeBodyPart) htmlBodyPart;
        // Read from the processor after prepare has run on this HTML.
        var images = htmlTemplateProcessor.getCidImages();

        if (images.isEmpty()) {
            mimeHtmlBodyPart.setText(finalHtmlMimeContent, charset, "html");
        }
        else if (isRelated(parent)) {
            mimeHtmlBodyPart.setText(finalHtmlMimeContent, charset, "html");
            images.forEach(img -> addCidImagePart(parent, img, imageNames));
        }
        else {
            mimeHtmlBodyPart.setContent(relatedWithCidImages(finalHtmlMimeContent, charset, images, imageNames));
        }
        return true;
    }

    private boolean isRelated(MimeMultipart multipart) {
        try {
            // A parent whose content type cannot be parsed counts as not related, so its HTML part
            // gets wrapped in its own related multipart.
            return new ContentType(multipart.getContentType()).match("multipart/related");
        } catch (MessagingException e) {
            return false;
        }
    }

    @SneakyThrows
    private MimeMultipart relatedWithCidImages(String html, String charset, List<CidImage> images, ImageFileNames imageNames) {
        var related = new MimeMultipart("related");

        // The HTML goes first because the root of a multipart/related defaults to its first part.
        var htmlPart = new MimeBodyPart();
        htmlPart.setText(html, charset, "html");
        related.addBodyPart(htmlPart);

        images.forEach(img -> addCidImagePart(related, img, imageNames));
        return related;
    }

    @SneakyThrows
    private void addCidImagePart(MimeMultipart related, CidImage cidImage, ImageFileNames imageNames) {
        var imgPart = new MimeBodyPart();
        imgPart.setDataHandler(new DataHandler(new ByteArrayDataSource(cidImage.data(), cidImage.mimeType())));
        // Content-ID carries the cid in angle brackets, which is the form that a cid: reference in
        // the HTML resolves against.
        imgPart.setHeader("Content-ID", "<" + cidImage.cid() + ">");
        imgPart.setDisposition("inline");
        // Names come from imageNames, so they repeat neither a file name already in the message
        // nor one given earlier.
        imgPart.setFileName(imageNames.next(cidImage.mimeType()));
        related.addBodyPart(imgPart);
    }

    private boolean isNotAttachment(BodyPart bodyPart) {
        try {
            // A part with no disposition or with inline is treated as body content; only
            // attachment excludes a part, and a disposition that cannot be read lets the part
            // through.
            return Optional.ofNullable(bodyPart.getDisposition())
                    .map(disposition -> !disposition.equalsIgnoreCase(Part.ATTACHMENT))
                    .orElse(true);
        } catch (MessagingException e) {
            return true;
        }
    }

    private Optional<BodyPart> safeGetBodyPart(MimeMultipart multipart, int index) {
        try {
            return Optional.of(multipart.getBodyPart(index));
        } catch (MessagingException e) {
            // A part that cannot be read is dropped from the walk instead of stopping it.
            return Optional.empty();
        }
    }

    private String extractCharset(Part part) {
        try {
            // ENCODING_FROM_TEMPLATE always writes UTF-8. ENCODING_FROM_MESSAGE keeps the charset
            // parameter of the part's content type and falls back to UTF-8 when there is none or
            // the type cannot be read.
            return switch (encodingConvertType) {
                case ENCODING_FROM_TEMPLATE ->
                        StandardCharsets.UTF_8.name();
                case ENCODING_FROM_MESSAGE ->
                        Optional.ofNullable(part.getContentType()).stream()
                                .flatMap(ct -> Arrays.stream(ct.split(";")))
                                .map(String::trim)
                                .filter(token -> token.toLowerCase().startsWith("charset="))
                                .map(token -> token.substring(8).replaceAll("['\"]", "").trim())
                                .findFirst()
                                .orElse(StandardCharsets.UTF_8.name());
            };
        } catch (MessagingException e) {
            return StandardCharsets.UTF_8.name();
        }
    }
}
