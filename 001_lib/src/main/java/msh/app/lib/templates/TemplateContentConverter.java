package msh.app.lib.templates;

import lombok.experimental.UtilityClass;

import msh.app.lib.format.HtmlToTextOptions;
import msh.app.lib.format.MessageFormatTextConverter;
import msh.app.lib.format.TextToHtmlOptions;

import org.jsoup.Jsoup;

/**
 * Converts a template's HTML body to its plain-text counterpart and back, with the default options of the
 * message format converter; HTML comes back as a body fragment, as templates keep it.
 */
@UtilityClass
public class TemplateContentConverter {

	public static String htmlToText(String html) {
		return MessageFormatTextConverter.htmlToText(html, HtmlToTextOptions.defaults());
	}

	public static String textToHtml(String text) {
		return Jsoup.parse(MessageFormatTextConverter.textToHtml(text, TextToHtmlOptions.defaults())).body().html();
	}
}
