/*
 * Fills templates in a MIME message in place. Each text/plain or text/html body, whether at the
 * top level or inside nested multiparts, is rewritten through the text or HTML template processor
 * using the shared variables parser. When the HTML processor reports CID images after preparing a
 * body, those images become inline parts of a multipart/related: either the existing parent or a
 * new one wrapping the HTML. One ImageFileNames per message supplies the image file names,
 * attachments are skipped, and saveChanges runs only if some body was rewritten.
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

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import msh.app.lib.EncodingConvertType;
import msh.app.lib.variables.VariablesParser;

@AllArgsConstructor
public class TemplateProcessor {

	private final TextTemplateProcessor textTemplateProcessor;
	private final HtmlTemplateProcessor htmlTemplateProcessor;
	private final EncodingConvertType encodingConvertType;
	private final VariablesParser variablesParser;

	@SneakyThrows
	public MimeMessage proceed(MimeMessage mimeMessage) {

		Object content = mimeMessage.getContent();
		boolean modified = false;
		// Built before any rewriting, so it records only the names present in the incoming
		// message.
		ImageFileNames imageNames = ImageFileNames.of(mimeMessage);

		// Only a String body with a text MIME type or a MimeMultipart is processed; any other
		// content is left untouched and modified stays false.
		if (content instanceof String text && mimeMessage.isMimeType("text/plain")) {
			String finalContent = textTemplateProcessor.prepare(text, variablesParser);
			mimeMessage.setText(finalContent, extractCharset(mimeMessage));
			modified = true;

		} else if (content instanceof String html && mimeMessage.isMimeType("text/html")) {
			modified = applyHtmlContent(mimeMessage, html, imageNames);

		} else if (content instanceof MimeMultipart multipart) {
			modified = processMultipart(multipart, imageNames);
		}

		// saveChanges brings headers such as Content-Type in line with the new content; it is
		// skipped when nothing changed.
		if (modified) {
			mimeMessage.saveChanges();
		}

		return mimeMessage;
	}

	@SneakyThrows
	private boolean processMultipart(MimeMultipart multipart, ImageFileNames imageNames) {
		// Unlike anyMatch, reduce does not short-circuit, so every readable non-attachment part is
		// processed even after one has returned true. Parts that cannot be fetched are dropped.
		return IntStream.range(0, multipart.getCount())
				.mapToObj(index -> safeGetBodyPart(multipart, index))
				.flatMap(Optional::stream)
				.filter(this::isNotAttachment)
				.map(bodyPart -> processBodyPart(bodyPart, multipart, imageNames))
				.reduce(false, Boolean::logicalOr);
	}

	@SneakyThrows
	private boolean processBodyPart(BodyPart bodyPart, MimeMultipart parent, ImageFileNames imageNames) {

		Object content = bodyPart.getContent();

		// Nested multiparts are checked before the type checks, so every depth of the tree is
		// processed with the same name registry.
		if (content instanceof MimeMultipart nestedMultipart) {
			return processMultipart(nestedMultipart, imageNames);

		}

		if (bodyPart.isMimeType("text/plain") && content instanceof String text) {
			String charset = extractCharset(bodyPart);
			// The charset is read before setText rewrites the part's Content-Type. The part is
			// cast to MimeBodyPart so that the charset and the plain subtype can be set.
			String finalContent = textTemplateProcessor.prepare(text, variablesParser);
			((MimeBodyPart) bodyPart).setText(finalContent, charset, "plain");
			return true;

		}

		// Anything other than text/plain or text/html with String content, such as an image, is
		// left as is and reported as unchanged.
		if (!bodyPart.isMimeType("text/html") || !(content instanceof String htmlContent)) {
			return false;
		}

		return applyHtmlToBodyPart(bodyPart, htmlContent, parent, imageNames);
	}

	@SneakyThrows
	private boolean applyHtmlContent(MimeMessage mimeMessage, String html, ImageFileNames imageNames) {

		String charset = extractCharset(mimeMessage);
		// hasCidImages is queried right after prepare has run on this body.
		String finalContent = htmlTemplateProcessor.prepare(html, variablesParser);

		// With images, the whole message body becomes a new multipart/related holding the HTML
		// part followed by one part per image. Otherwise the HTML replaces the body directly.
		if (htmlTemplateProcessor.hasCidImages()) {
			mimeMessage.setContent(relatedWithCidImages(finalContent, charset,
					htmlTemplateProcessor.getCidImages(), imageNames));

		} else {
			mimeMessage.setText(finalContent, charset, "html");
		}

		return true;
	}

	@SneakyThrows
	private boolean applyHtmlToBodyPart(BodyPart htmlBodyPart, String htmlMimeContent, MimeMultipart parent,
			ImageFileNames imageNames) {

		String charset = extractCharset(htmlBodyPart);
		String finalHtmlMimeContent = htmlTemplateProcessor.prepare(htmlMimeContent, variablesParser);
		MimeBodyPart mimeHtmlBodyPart = (MimeBodyPart) htmlBodyPart;
		List<CidImage> images = htmlTemplateProcessor.getCidImages();

		// There are three cases. With no images, only the HTML is replaced. If the parent is
		// already multipart/related, the HTML is replaced and the images are appended as siblings
		// in that parent. Otherwise the HTML part's content becomes a new multipart/related
		// holding the HTML and the images.
		if (images.isEmpty()) {
			mimeHtmlBodyPart.setText(finalHtmlMimeContent, charset, "html");

		} else if (isRelated(parent)) {
			mimeHtmlBodyPart.setText(finalHtmlMimeContent, charset, "html");
			images.forEach(img -> addCidImagePart(parent, img, imageNames));

		} else {
			mimeHtmlBodyPart.setContent(relatedWithCidImages(finalHtmlMimeContent, charset, images, imageNames));
		}

		return true;
	}

	/**
	 * A content type that cannot be parsed counts as not related, so the HTML is then wrapped in a
	 * new related multipart.
	 */
	private boolean isRelated(MimeMultipart multipart) {
		try {
			return new ContentType(multipart.getContentType()).match("multipart/related");
		} catch (MessagingException e) {
			return false;
		}
	}

	@SneakyThrows
	private MimeMultipart relatedWithCidImages(String html, String charset, List<CidImage> images,
			ImageFileNames imageNames) {

		MimeMultipart related = new MimeMultipart("related");

		// The HTML part is added first, so it comes ahead of the images in the related multipart.
		MimeBodyPart htmlPart = new MimeBodyPart();
		htmlPart.setText(html, charset, "html");
		related.addBodyPart(htmlPart);

		images.forEach(img -> addCidImagePart(related, img, imageNames));

		return related;
	}

	@SneakyThrows
	private void addCidImagePart(MimeMultipart related, CidImage cidImage, ImageFileNames imageNames) {

		MimeBodyPart imgPart = new MimeBodyPart();
		imgPart.setDataHandler(new DataHandler(
				new ByteArrayDataSource(cidImage.data(), cidImage.mimeType())));
		// The Content-ID value is wrapped in angle brackets, the form that header uses, so cid:
		// references in the HTML can resolve to this part.
		imgPart.setHeader("Content-ID", "<" + cidImage.cid() + ">");
		imgPart.setDisposition("inline");
		// Each image takes the next free mshimageNNN name from the message's registry, with the
		// extension derived from its MIME type.
		imgPart.setFileName(imageNames.next(cidImage.mimeType()));
		related.addBodyPart(imgPart);
	}

	/**
	 * Only a disposition equal to attachment, ignoring case, excludes a part. A missing
	 * disposition, inline, or a read error keeps the part.
	 */
	private boolean isNotAttachment(BodyPart bodyPart) {
		try {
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
			return Optional.empty();
		}
	}

	/**
	 * ENCODING_FROM_TEMPLATE always uses UTF-8. ENCODING_FROM_MESSAGE takes the first charset
	 * parameter of the part's Content-Type with quotes removed, so 'text/html;
	 * charset="ISO-8859-1"' gives ISO-8859-1. A missing content type, a missing charset parameter
	 * or a read error falls back to UTF-8.
	 */
	private String extractCharset(Part part) {
		try {
			return switch (encodingConvertType) {

			case ENCODING_FROM_TEMPLATE -> "UTF-8";

			case ENCODING_FROM_MESSAGE -> Optional.ofNullable(part.getContentType()).stream()
					.flatMap(ct -> Arrays.stream(ct.split(";")))
					.map(String::trim)
					.filter(token -> token.toLowerCase().startsWith("charset="))
					.map(token -> token.substring("charset=".length()).replaceAll("['\"]", "").trim())
					.findFirst()
					.orElse("UTF-8");
			};
		} catch (MessagingException e) {
			return "UTF-8";
		}
	}
}
