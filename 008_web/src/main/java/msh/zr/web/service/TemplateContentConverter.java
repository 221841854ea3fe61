package msh.zr.web.service;

import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

/**
 * Spring-managed wrapper around the HTML/text converters in
 * {@link msh.app.lib.templates.TemplateContentConverter}. {@code formatHtml} uses Jsoup.
 */
@Component
public class TemplateContentConverter {

    /** Converts template HTML to its plain-text counterpart. */
    public String htmlToText(String html) {
        // The name is fully qualified because the library class has the same simple name.
        return msh.app.lib.templates.TemplateContentConverter.htmlToText(html);
    }

    /** Converts template plain text into HTML. */
    public String textToHtml(String text) {
        return msh.app.lib.templates.TemplateContentConverter.textToHtml(text);
    }

    /**
     * Pretty-prints an HTML fragment with an indent of two. Null or blank input yields an
     * empty string.
     */
    public String formatHtml(String html) {
        if (Objects.isNull(html) || html.isBlank()) {
            return "";
        }
        // The HTML is parsed as a body fragment and only the body content is returned, so no html
        // or head wrapper appears in the output.
        Document doc = Jsoup.parseBodyFragment(html);
        doc.outputSettings(new Document.OutputSettings().prettyPrint(true).indentAmount(2));
        return doc.body().html();
    }
}
