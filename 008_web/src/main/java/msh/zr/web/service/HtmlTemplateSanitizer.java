package msh.zr.web.service;

import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.springframework.stereotype.Component;

/**
 * Cleans template contents of unsafe markup.
 *
 * <p>The basis is {@link Safelist#relaxed()} with additional formatting tags and attributes;
 * {@code href} and {@code src} are allowed only with the listed schemes. Images may come from
 * {@code http}, {@code https}, {@code data:} and {@code cid:} sources.
 */
@Component
public class HtmlTemplateSanitizer {

    private final Safelist safelist = buildSafelist();

    private final Document.OutputSettings outputSettings =
            new Document.OutputSettings().prettyPrint(false);

    /**
     * @return cleaned code, {@code ""} for a null or blank input
     */
    public String sanitize(String html) {
        if (Objects.isNull(html) || html.isBlank()) {
            return "";
        }
        // Alignment is turned into style before cleaning; the safelist keeps style on every tag
        // but drops class and data-blot-align. With an empty base URI and relative links not
        // preserved, relative href and src values are removed.
        return Jsoup.clean(convertImageAlignment(html), "", safelist, outputSettings);
    }

    /**
     * Converts the Quill alignment of images to inline styles.
     */
    private String convertImageAlignment(String html) {
        Document doc = Jsoup.parseBodyFragment(html);
        // Without pretty printing, whitespace in the markup is kept as written.
        doc.outputSettings(outputSettings);

        for (Element wrapper : doc.select("span[class*=ql-image-align-], span[data-blot-align]")) {
            // data-blot-align is preferred; the class name is the fallback.
            String align = wrapper.attr("data-blot-align");
            if (align.isBlank()) {
                align = wrapper.classNames().stream()
                        .filter(name -> name.startsWith("ql-image-align-"))
                        .map(name -> name.substring("ql-image-align-".length()))
                        .findFirst()
                        .orElse("");
            }
            String style = switch (align) {
                case "left" -> "float: left; margin: 0 1em 1em 0;";
                case "right" -> "float: right; margin: 0 0 1em 1em;";
                case "center" -> "display: block; text-align: center;";
                default -> "";
            };
            // An unknown alignment leaves the element unchanged; a known one replaces its whole
            // style attribute.
            if (!style.isBlank()) {
                wrapper.attr("style", style);
            }
        }

        return doc.body().html();
    }

    private Safelist buildSafelist() {
        return Safelist.relaxed()
                .addTags("hr", "span", "font")
                .addAttributes(":all", "style", "align", "dir", "title")
                .addAttributes("font", "color", "face", "size")
                .addAttributes("table", "cellpadding", "cellspacing", "border", "width", "height", "bgcolor")
                .addAttributes("col", "span", "width")
                .addAttributes("colgroup", "span", "width")
                .addAttributes("td", "width", "height", "valign", "align", "bgcolor", "colspan", "rowspan")
                .addAttributes("th", "width", "height", "valign", "align", "bgcolor", "colspan", "rowspan")
                .addAttributes("tr", "valign", "align", "bgcolor")
                .addAttributes("img", "src", "width", "height", "alt", "style")
                .addProtocols("img", "src", "http", "https", "data", "cid")
                .addProtocols("a", "href", "http", "https", "mailto", "tel")
                .preserveRelativeLinks(false);
    }
}
