/*
 * Converts the body of a MIME message between plain text and HTML by changing the message in
 * place. Both public entry points run the same pipeline. First, refusal rejects protected messages
 * and any message holding text/calendar anywhere. Next, locate picks the body, and read walks it
 * through collect into a Collected accumulator, then sorts the related resources into inline
 * images or other parts. Finally, replace puts the generated part where the body was and inserts
 * the kept parts as attachments right after it. The wording of the text itself comes from
 * MessageFormatTextConverter.
 */
package msh.app.lib.format;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import msh.app.lib.helpers.MimeProtectionHelper;

/**
 * Converts the body of a message between text and html, in place.
 *
 * The body is the message itself or its first non-attachment body part. Its text and html
 * fragments are collected; the other parts found in it are kept as attachments. On a
 * [html→text] conversion, inline images are either kept as attachments or removed.
 *
 * Messages that may not be converted are skipped with a reason: protected messages and
 * calendar invitations.
 */
@UtilityClass
public class MessageFormatConverter {
    /**
     * When converted is false, description holds the reason the message was skipped rather than a
     * summary of changes.
     */
    public record Result(boolean converted, String description) {
        static Result converted(String description) {
            return new Result(true, description);
        }

        static Result skipped(String reason) {
            return new Result(false, reason);
        }
    }

    private static final String CHARSET = "UTF-8";
    private static final String QUOTED_PRINTABLE = "quoted-printable";
    private static final String TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String CONTENT_ID = "Content-ID";
    /**
     * Captures the id after a case-insensitive cid: up to a quote, whitespace, '>' or ')'; for
     * example src="cid:logo@x" yields logo@x, which is compared with Content-ID headers stripped
     * of their angle brackets.
     */
    private static final Pattern CID_REFERENCE = Pattern.compile("(?i)cid:([^\"'\\s>)]+)");

    /// The replaced body part (or the message itself) and its enclosing multipart, if any.
    private record Location(Part part, Optional<Multipart> container, int index) {}

    /// Everything found when folding an eligible body into the (simpler) destination structure.
    private record Body(Optional<String> text, Optional<String> html, List<BodyPart> inlineImages, List<BodyPart> otherParts) {}

    /// The merge accumulator: the relevant fragments found while walking the source parts tree.
    private static final class Collected {
        /**
         * read keeps only the first text and first html fragment, so collect merges the fragments
         * of a generic multipart into one before they land here.
         */
        private final List<String> texts = new ArrayList<>();
        private final List<String> htmls = new ArrayList<>();
        /**
         * Children of multipart/related after the first that are not body types; they are
         * classified as inline images or other parts only after all html is known.
         */
        private final List<BodyPart> relatedParts = new ArrayList<>();
        private final List<BodyPart> otherParts = new ArrayList<>();
    }

    /**
     * Checks run in order: refusal, a locatable body, no html already present, then a text
     * fragment to convert.
     */
    public static Result textToHtml(MimeMessage message, TextToHtmlOptions options) throws MessagingException, IOException {
        final Optional<String> refusal = refusal(message);

        if (refusal.isPresent())
            return Result.skipped(refusal.get());
        final Optional<Location> location = locate(message);

        if (location.isEmpty())
            return Result.skipped("the message has no text body");
        final Body body = read(location.get().part());

        // A body with both text and html counts as already Html, even if the text came first.
        if (body.html().isPresent())
            return Result.skipped("the message is already Html");

        if (body.text().isEmpty())
            return Result.skipped("the message has no text body");
        final String text = body.text().get();
        final String html = MessageFormatTextConverter.textToHtml(text, options);
        final MimeBodyPart htmlPart = textPart(html, "html");
        final Object replacement;
        final String structure;

        if (options.outputStructure() == HtmlOutputStructure.HTML_ONLY) {
            replacement = htmlPart;
            structure = "text/html";
        } else {
            final MimeMultipart alternative = new MimeMultipart("alternative");

            // The plain part goes first and the html last, since in multipart/alternative the last
            // part is the preferred rendering.
            alternative.addBodyPart(textPart(text, "plain"));
            alternative.addBodyPart(htmlPart);

            replacement = alternative;
            structure = "multipart/alternative";
        }
        // Here body.inlineImages() is not used; only otherParts are re-added next to the new body.
        final List<BodyPart> kept = asAttachments(body.otherParts());

        replace(message, location.get(), replacement, kept);

        final StringBuilder description = new StringBuilder("Text converted to Html (%s)".formatted(structure));
        describeKept(description, kept);
        return Result.converted(description.append('.').toString());
    }

    public static Result htmlToText(MimeMessage message, HtmlToTextOptions options) throws MessagingException, IOException {
        final Optional<String> refusal = refusal(message);

        if (refusal.isPresent())
            return Result.skipped(refusal.get());
        final Optional<Location> location = locate(message);

        if (location.isEmpty())
            return Result.skipped("the message has no text body");
        final Body body = read(location.get().part());

        if (body.html().isEmpty())
            return Result.skipped(body.text().isPresent()
                ? "the message is already text"
                : "the message has no body");
        // The existing text is reused only when the options ask for it and a text fragment was
        // collected; otherwise the text is regenerated from the first html fragment.
        final boolean useExisting = options.source() == TextSource.EXISTING_TEXT_PART && body.text().isPresent();
        final String text = useExisting
            ? body.text().get()
            : MessageFormatTextConverter.htmlToText(body.html().get(), options);
        // In any mode other than ATTACH the list is empty, and the images disappear because
        // replace only re-inserts what is passed as extra.
        final List<BodyPart> images = options.inlineImages() == InlineImagesMode.ATTACH
            ? imagesAsAttachments(body.inlineImages())
            : List.of();
        final List<BodyPart> kept = asAttachments(body.otherParts());
        // Images come before the other kept parts in the final order.
        final List<BodyPart> extra = Stream.concat(images.stream(), kept.stream()).toList();

        replace(message, location.get(), textPart(text, "plain"), extra);

        final StringBuilder description = new StringBuilder("Html converted to text");

        description.append(useExisting
            ? " (existing text part kept)"
            : " (regenerated from Html)");

        // For example, two inline images with a non-ATTACH mode gives "Html converted to text
        // (regenerated from Html), 2 inline images removed."
        if (!body.inlineImages().isEmpty())
            description.append(options.inlineImages() == InlineImagesMode.ATTACH
                ? ", %d inline images kept as attachments".formatted(images.size())
                : ", %d inline images removed".formatted(body.inlineImages().size()));
        describeKept(description, kept);
        return Result.converted(description.append('.').toString());
    }

    private static void describeKept(StringBuilder description, List<BodyPart> kept) {
        if (!kept.isEmpty())
            description.append(", %d other parts of the body kept as attachments".formatted(kept.size()));
    }

    /**
     * The protection check runs first, so its reason wins when a protected message also carries a
     * calendar part.
     */
    private static Optional<String> refusal(MimeMessage message) throws MessagingException, IOException {
        final Optional<String> protection = MimeProtectionHelper.protection(message);

        if (protection.isPresent())
            return Optional.of("the message is %s, changing its body would break it".formatted(protection.get()));

        if (contains(message, "text/calendar"))
            return Optional.of("the message is a calendar invitation");
        return Optional.empty();
    }

    /**
     * Depth-first search that only descends into parts whose content is a Multipart and stops at
     * the first match.
     */
    private static boolean contains(Part part, String type) throws MessagingException, IOException {
        if (part.isMimeType(type))
            return true;

        if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart multipart)
            for (int i = 0; i < multipart.getCount(); i++)
                if (contains(multipart.getBodyPart(i), type))
                    return true;
        return false;
    }

    /// The body to convert: the message itself, or its first non-attachment body part.
    private static Optional<Location> locate(MimeMessage message) throws MessagingException, IOException {
        // Only the message itself and the direct children of its top-level multipart are
        // considered, and the first eligible child wins; for multipart/mixed holding [a named PDF,
        // text/plain] the location is index 1.
        if (isBody(message))
            return Optional.of(new Location(message, Optional.empty(), -1));

        if (message.isMimeType("multipart/*") && message.getContent() instanceof Multipart multipart)
            for (int i = 0; i < multipart.getCount(); i++) {
                final BodyPart part = multipart.getBodyPart(i);

                if (isBody(part) && !isAttachment(part))
                    return Optional.of(new Location(part, Optional.of(multipart), i));
            }
        return Optional.empty();
    }

    private static boolean isBody(Part part) throws MessagingException {
        return part.isMimeType("text/plain")
            || part.isMimeType("text/html")
            || part.isMimeType("multipart/alternative")
            || part.isMimeType("multipart/related");
    }

    private static boolean isAttachment(Part part) throws MessagingException {
        // Any file name makes a part an attachment, even when its disposition is inline.
        return "attachment".equalsIgnoreCase(part.getDisposition()) || Objects.nonNull(part.getFileName());
    }

    /**
     * For example, html referencing cid:logo together with a related application/octet-stream part
     * whose Content-ID is <logo> makes that part an inline image, while an unreferenced related
     * part that is not an image goes to the other parts.
     */
    private static Body read(Part part) throws MessagingException, IOException {
        final Collected collected = new Collected();

        collect(part, collected);

        final Set<String> referenced = referencedContentIds(collected.htmls);
        final List<BodyPart> images = new ArrayList<>();
        final List<BodyPart> others = new ArrayList<>(collected.otherParts);

        for (BodyPart relatedPart : collected.relatedParts)
            if (isInlineImage(relatedPart, referenced))
                images.add(relatedPart);
            else
                others.add(relatedPart);
        return new Body(collected.texts.stream().findFirst(), collected.htmls.stream().findFirst(), List.copyOf(images), List.copyOf(others));
    }

    private static void collect(Part part, Collected into) throws MessagingException, IOException {
        // The attachment test comes first so a named text/plain part is kept as a file rather than
        // taken as body text; the message itself is not a BodyPart, so it never lands here.
        if (part instanceof BodyPart bodyPart && isAttachment(part))
            into.otherParts.add(bodyPart);
        else if (part.isMimeType("text/plain"))
            into.texts.add(String.valueOf(part.getContent()));
        else if (part.isMimeType("text/html"))
            into.htmls.add(String.valueOf(part.getContent()));
        else if (part.isMimeType("multipart/related") && part.getContent() instanceof Multipart related)
            // the first part is the body itself; the others are inline resources
            for (int i = 0; i < related.getCount(); i++) {
                final BodyPart child = related.getBodyPart(i);

                // The first related child is always walked, whatever its type, and later children
                // are walked too when they are body types.
                if (i == 0 || isBody(child))
                    collect(child, into);
                else
                    into.relatedParts.add(child);
            }
        else if (part.isMimeType("multipart/alternative") && part.getContent() instanceof Multipart alternative)
            // text alternatives other than plain and html are dropped; the other parts are collected
            for (int i = 0; i < alternative.getCount(); i++) {
                final BodyPart child = alternative.getBodyPart(i);

                // Text alternatives such as text/enriched are skipped, while nested alternative or
                // related multiparts and non-text parts are walked.
                if (isBody(child) || !child.isMimeType("text/*"))
                    collect(child, into);
            }
        else if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart multipart) {
            // any other multipart: its body fragments are joined, its other parts are collected
            final int textsBefore = into.texts.size();
            final int htmlsBefore = into.htmls.size();

            for (int i = 0; i < multipart.getCount(); i++)
                collect(multipart.getBodyPart(i), into);

            join(into.texts, textsBefore);
            join(into.htmls, htmlsBefore);
        } else if (part instanceof BodyPart bodyPart)
            into.otherParts.add(bodyPart);
    }

    /// Joins the fragments added from the given index on into a single one.
    private static void join(List<String> fragments, int from) {
        // With zero or one new fragment there is nothing to join and the list is left as is.
        if (fragments.size() - from > 1) {
            final String joined = String.join("\n", fragments.subList(from, fragments.size()));

            fragments.subList(from, fragments.size()).clear();
            fragments.add(joined);
        }
    }

    private static boolean isInlineImage(BodyPart part, Set<String> referencedContentIds) throws MessagingException {
        // Every image counts as inline, referenced or not; other types count only when one of
        // their Content-ID values is referenced from the html.
        if (part.isMimeType("image/*"))
            return true;
        final String[] contentId = part.getHeader(CONTENT_ID);

        return Objects.nonNull(contentId)
            && Stream.of(contentId).map(MessageFormatConverter::bareContentId).anyMatch(referencedContentIds::contains);
    }

    private static Set<String> referencedContentIds(List<String> htmls) {
        final Set<String> ids = new HashSet<>();

        htmls.forEach(html -> CID_REFERENCE.matcher(html).results().forEach(match -> ids.add(match.group(1))));
        return ids;
    }

    private static String bareContentId(String value) {
        // For example, " <logo@x> " becomes logo@x, matching the form captured by CID_REFERENCE.
        final String trimmed = value.trim();

        return trimmed.startsWith("<") && trimmed.endsWith(">")
            ? trimmed.substring(1, trimmed.length() - 1)
            : trimmed;
    }

    private static List<BodyPart> imagesAsAttachments(List<BodyPart> images) throws MessagingException {
        final List<BodyPart> attachments = new ArrayList<>();
        // The number advances for every image, including those that keep their own file name, so
        // an unnamed image/jpeg in second position is named image-2.jpg.
        int number = 1;

        for (BodyPart image : images) {
            image.setDisposition(Part.ATTACHMENT);
            if (Objects.isNull(image.getFileName()) || image.getFileName().isBlank())
                image.setFileName("image-%d.%s".formatted(number, extension(image.getContentType())));
            // The Content-ID is removed only from MimeBodyPart instances; other BodyPart types
            // keep it.
            if (image instanceof MimeBodyPart mimePart)
                mimePart.removeHeader(CONTENT_ID);
            attachments.add(image);
            number++;
        }
        return attachments;
    }

    /**
     * Changes the given parts and returns the same list; a disposition already set, including
     * inline, is left alone.
     */
    private static List<BodyPart> asAttachments(List<BodyPart> parts) throws MessagingException {
        for (BodyPart part : parts)
            if (Objects.isNull(part.getDisposition()))
                part.setDisposition(Part.ATTACHMENT);
        return parts;
    }

    private static String extension(String contentType) {
        try {
            // Unlisted subtypes lose every character outside a-z and 0-9, so x-png becomes xpng; a
            // type that fails to parse gives bin.
            final String subType = new ContentType(contentType).getSubType().toLowerCase(Locale.ROOT);

            return switch (subType) {
                case "jpeg", "pjpeg" -> "jpg";
                case "svg+xml" -> "svg";
                case "x-icon", "vnd.microsoft.icon" -> "ico";
                default -> subType.replaceAll("[^a-z0-9]", "");
            };
        } catch (Exception ignored) {
            return "bin";
        }
    }

    private static MimeBodyPart textPart(String content, String subType) throws MessagingException {
        final MimeBodyPart part = new MimeBodyPart();

        // Every generated part is UTF-8 and forced to quoted-printable, whatever its content.
        part.setText(content, CHARSET, subType);
        part.setHeader(TRANSFER_ENCODING, QUOTED_PRINTABLE);
        return part;
    }

    private static void replace(MimeMessage message, Location location, Object replacement, List<BodyPart> extra) throws MessagingException, IOException {
        final BodyPart bodyPart = asBodyPart(replacement);

        // The replacement takes the removed part's index and the extras follow it directly, so the
        // siblings after them keep their relative order; the edited container is then set again as
        // the message content.
        if (location.container().isPresent()) {
            final Multipart container = location.container().get();

            container.removeBodyPart(location.index());
            container.addBodyPart(bodyPart, location.index());
            for (int offset = 0; offset < extra.size(); offset++)
                container.addBodyPart(extra.get(offset), location.index() + 1 + offset);
            message.setContent(container);
            return;
        }
        // A single-part body with extras becomes multipart/mixed, with the new body first and the
        // extras after it in list order.
        if (!extra.isEmpty()) {
            final MimeMultipart mixed = new MimeMultipart("mixed");

            mixed.addBodyPart(bodyPart);
            for (BodyPart part : extra)
                mixed.addBodyPart(part);
            message.setContent(mixed);
            // a content-transfer-encoding of the replaced body cannot apply to the newly multipart content
            message.removeHeader(TRANSFER_ENCODING);
            return;
        }
        if (replacement instanceof Multipart multipart) {
            message.setContent(multipart);
            message.removeHeader(TRANSFER_ENCODING);
            return;
        }
        // A single part without extras is not nested; its content and content type are copied onto
        // the message, and the headers are set to match.
        final MimeBodyPart single = (MimeBodyPart) replacement;
        final String type = single.getDataHandler().getContentType();

        message.setContent(single.getContent(), type);
        message.setHeader("Content-Type", type);
        message.setHeader(TRANSFER_ENCODING, QUOTED_PRINTABLE);
    }

    /**
     * A multipart replacement is wrapped in a MimeBodyPart so it can sit inside a container or a
     * mixed multipart; anything else is assumed to be a BodyPart already.
     */
    private static BodyPart asBodyPart(Object replacement) throws MessagingException {
        if (replacement instanceof Multipart multipart) {
            final MimeBodyPart part = new MimeBodyPart();

            part.setContent(multipart);
            return part;
        }
        return (BodyPart) replacement;
    }
}
