package msh.app.lib.action.template;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import msh.app.lib.iface.ITemplateInserter;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.helpers.GuidHelper;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders the HTML body of a template and inserts it into an HTML message body. Unless the
 * template keeps its images as they are ({@code DONT_EMBED}), images written as {@code data:} URIs
 * (uploaded images, user photos) become inline parts: their sources are replaced by {@code cid:}
 * references, and {@link #getCidImages()} gives the images of the last {@link #prepare} call.
 */
public class HtmlTemplateProcessor {

	private static final Pattern DATA_IMAGE = Pattern.compile(
			"(?i)(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])data:([a-z0-9.+-]+/[a-z0-9.+-]+)[^,\"']*;base64,([^\"']*)\\2");

	private final Template template;

	private final ITemplateInserter templateInserter;

	private List<CidImage> cidImages = List.of();

	public HtmlTemplateProcessor(Template template, ITemplateInserter templateInserter) {
		this.template = template;
		this.templateInserter = templateInserter;
	}

	/**
	 * A template without HTML body takes its text body, escaped and with line breaks; one with
	 * neither leaves the body unchanged.
	 */
	public String prepare(String html, VariablesParser variablesParser) {
		cidImages = List.of();
		final var content = content(template.html())
				.or(() -> content(template.text()).map(text -> StringEscapeUtils.escapeHtml4(text).replace("\r\n", "\n").replace("\n", "<br>")));
		if (content.isEmpty()) {
			return html;
		}
		var rendered = variablesParser.proceed(content.get(), ContentFormatType.HTML);
		if (template.embedImagesType() != Template.TemplateEmbedImagesType.DONT_EMBED) {
			rendered = embedImages(rendered);
		}
		return templateInserter.addTemplate(ContentFormatType.HTML, Objects.toString(html, ""), rendered);
	}

	public boolean hasCidImages() {
		return !cidImages.isEmpty();
	}

	public List<CidImage> getCidImages() {
		return cidImages;
	}

	/**
	 * The same image data twice gets one part. Data that is no valid base64 stays a data URI.
	 */
	private String embedImages(String html) {
		final Map<String, CidImage> images = new LinkedHashMap<>();
		final var result = DATA_IMAGE.matcher(html).replaceAll(match -> {
			final var base64 = match.group(4);
			final byte[] data;
			try {
				data = Base64.getMimeDecoder().decode(base64);
			} catch (IllegalArgumentException e) {
				return Matcher.quoteReplacement(match.group());
			}
			final var image = images.computeIfAbsent(base64,
					key -> new CidImage(data, match.group(3).toLowerCase(), GuidHelper.random12() + "@msh"));
			return Matcher.quoteReplacement(match.group(1) + match.group(2) + "cid:" + image.cid() + match.group(2));
		});
		cidImages = new ArrayList<>(images.values());
		return result;
	}

	private static Optional<String> content(Template.TemplateBody body) {
		return Optional.ofNullable(body).map(Template.TemplateBody::content).filter(content -> !content.isBlank());
	}
}
