package msh.app.lib.templates;

import java.net.URLConnection;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads HTML templates made outside the web admin, such as exported signatures.
 */
public final class HtmlTemplateReader {

	private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private HtmlTemplateReader() {
	}

	/**
	 * Replaces each image reference whose path or file name names one of the given images with a
	 * {@code data:} URL of that image; other markup stays as written.
	 *
	 * @param html   the template's HTML
	 * @param images image contents by file name
	 * @return the HTML with the known images inlined
	 */
	public static String inlineImages(String html, Map<String, byte[]> images) {
		if (Objects.isNull(html) || html.isEmpty() || Objects.isNull(images) || images.isEmpty()) {
			return Objects.isNull(html) ? "" : html;
		}
		Matcher matcher = IMG_SRC.matcher(html);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String src = matcher.group(3);
			String name = src.substring(Math.max(src.lastIndexOf('/'), src.lastIndexOf('\\')) + 1);
			String replacement = images.entrySet().stream()
					.filter(image -> image.getKey().equalsIgnoreCase(src) || image.getKey().equalsIgnoreCase(name))
					.findFirst()
					.map(image -> matcher.group(1) + matcher.group(2) + toDataUrl(image.getKey(), image.getValue())
							+ matcher.group(2))
					.orElse(matcher.group());
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static String toDataUrl(String fileName, byte[] data) {
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		return "data:" + (Objects.isNull(contentType) ? "application/octet-stream" : contentType) + ";base64,"
				+ Base64.getEncoder().encodeToString(data);
	}
}
