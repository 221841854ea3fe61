/*
 * Converts message bodies between plain text and HTML as TextToHtmlOptions and HtmlToTextOptions
 * ask. textToHtml splits the text into lines, turns runs of quoted lines into nested blockquotes
 * through the recursive lines method, escapes each line and may turn URLs and addresses into
 * links, then wraps all in one styled div of a full document. htmlToText walks the jsoup body with
 * a TextRenderer whose footnote list is shared with the renderers made for blockquotes; footnotes
 * and wrapping are applied last.
 */
package msh.app.lib.format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Renders a plain-text body as an HTML document and an HTML body as plain text, as the options
 * describe.
 */
@UtilityClass
public class MessageFormatTextConverter {

    /**
     * A line equal to this, trailing space included, starts the signature; a bare "--" line is
     * used only when there is none.
     */
    private static final String SIGNATURE_SEPARATOR = "-- ";
    private static final String QUOTE_STYLE = "margin:0 0 0 0.8ex;border-left:2px solid #CCCCCC;padding-left:1ex";
    private static final String SIGNATURE_STYLE = "color:#808080;font-size:smaller";
    private static final String MONOSPACE_FONT = "'Courier New', Courier, monospace";
    private static final Pattern LINK = Pattern.compile(
        "(?i)\\b(?:https?://|www\\.)[^\\s<>\"]*[^\\s<>\".,;:!?)\\]']|[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}");
    /**
     * The run of ">" marks, each with an optional space, at a line's start; it also matches the
     * empty string.
     */
    private static final Pattern QUOTE_PREFIX = Pattern.compile("^(?:> ?)*");

    /**
     * A whole HTML document: the text in one styled block, quoted lines (starting with ">") as
     * nested blockquotes, URLs and email addresses as links and the signature (after the "-- "
     * line) smaller and grey, each where the options ask for it.
     */
    public static String textToHtml(String text, TextToHtmlOptions options) {
        final List<String> lines = new ArrayList<>(Arrays.asList(
            (text == null ? "" : text).replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)));
        // Trailing blank lines go but one line always stays: "a" with two line breaks gives [a,
        // "", ""], then [a].
        while (lines.size() > 1 && lines.getLast().isBlank()) {
            lines.removeLast();
        }
        // A "-- " line wins over an earlier bare "--": for [a, --, b, "-- ", c] the signature
        // starts at index 3.
        final int signatureAt = lines.indexOf(SIGNATURE_SEPARATOR) >= 0 ? lines.indexOf(SIGNATURE_SEPARATOR) : lines.indexOf("--");
        final StringBuilder content = new StringBuilder();
        if (signatureAt < 0) {
            content.append(lines(lines, options));
        } else {
            content.append(lines(lines.subList(0, signatureAt), options));
            // A text that is all signature starts directly with the signature div.
            if (signatureAt > 0) {
                content.append("<br>\n");
            }
            content.append(options.styleSignature() ? "<div style=\"" + SIGNATURE_STYLE + "\">" : "<div>")
                .append(lines(lines.subList(signatureAt, lines.size()), options))
                .append("</div>");
        }
        // Every font and layout option goes into one inline style on the outer div.
        final StringBuilder style = new StringBuilder()
            .append("font-family:").append(options.monospace() ? MONOSPACE_FONT : options.fontFace())
            .append(";font-size:").append(TextToHtmlOptions.formatNumber(options.fontSize())).append(options.fontSizeUnit().value())
            .append(";color:").append(options.textColor())
            .append(";line-height:").append(TextToHtmlOptions.formatNumber(options.lineHeight()))
            .append(";text-align:").append(options.alignment().value());
        if (!options.backgroundColor().isEmpty()) {
            style.append(";background-color:").append(options.backgroundColor());
        }
        // Monospace text keeps its spaces and line layout even with preserveWhitespace off.
        if (options.preserveWhitespace() || options.monospace()) {
            style.append(";white-space:pre-wrap");
        }
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
            + "<body><div dir=\"" + options.direction().value() + "\" style=\"" + style + "\">\n"
            + content + "\n</div></body></html>";
    }

    /**
     * Plain text of the HTML: blocks on their own lines, blockquotes as "> " lines, links, tables
     * and images as the options ask, wrapped at the wrap column when one is set.
     */
    public static String htmlToText(String html, HtmlToTextOptions options) {
        final TextRenderer renderer = new TextRenderer(options, new ArrayList<>());
        renderer.children(Jsoup.parse(html == null ? "" : html).body());
        final StringBuilder text = new StringBuilder(renderer.text());
        // The first footnote follows one empty line; numbers start at 1 in the order link() added
        // them, matching the [n] markers.
        for (int i = 0; i < renderer.footnotes.size(); i++) {
            text.append(i == 0 ? "\n\n" : "\n").append('[').append(i + 1).append("] ").append(renderer.footnotes.get(i));
        }
        return options.wrapColumn() > 0 ? wrap(text.toString(), options.wrapColumn()) : text.toString();
    }

    /**
     * A run of quoted lines loses one ">" level and is rendered again inside one blockquote, so
     * ">> b" ends up in a blockquote within another.
     */
    private static String lines(List<String> lines, TextToHtmlOptions options) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (isQuoted(lines.get(i), options)) {
                final List<String> quoted = new ArrayList<>();
                for (; i < lines.size() && isQuoted(lines.get(i), options); i++) {
                    quoted.add(lines.get(i).replaceFirst("^> ?", ""));
                }
                // The inner loop stopped on the first unquoted line; without this step back the
                // outer increment would skip it.
                i--;
                out.append("<blockquote style=\"" + QUOTE_STYLE + "\">\n").append(lines(quoted, options)).append("\n</blockquote>\n");
            } else {
                out.append(line(lines.get(i), options));
                // A blockquote is a block of its own and needs no line break before it
                if (i + 1 < lines.size() && !isQuoted(lines.get(i + 1), options)) {
                    out.append("<br>");
                }
                out.append('\n');
            }
        }
        return out.toString().stripTrailing();
    }

    private static boolean isQuoted(String line, TextToHtmlOptions options) {
        return options.quotedAsBlockquote() && line.startsWith(">");
    }

    private static String line(String line, TextToHtmlOptions options) {
        if (!options.autoLinks()) {
            return StringEscapeUtils.escapeHtml4(line);
        }
        final StringBuilder out = new StringBuilder();
        final Matcher link = LINK.matcher(line);
        int position = 0;
        while (link.find()) {
            final String target = link.group();
            final String href = target.contains("@") && !target.contains("/") ? "mailto:" + target
                : target.regionMatches(true, 0, "www.", 0, 4) ? "http://" + target : target;
            out.append(StringEscapeUtils.escapeHtml4(line.substring(position, link.start())))
                .append("<a href=\"").append(StringEscapeUtils.escapeHtml4(href)).append('"')
                .append(options.linkColor().isEmpty() ? "" : " style=\"color:" + options.linkColor() + "\"")
                .append('>').append(StringEscapeUtils.escapeHtml4(target)).append("</a>");
            position = link.end();
        }
        return out.append(StringEscapeUtils.escapeHtml4(line.substring(position))).toString();
    }

    /**
     * Breaks lines longer than the column at the last space before it; a quote prefix is repeated
     * on the continued lines, and a word longer than the column stays whole.
     */
    private static String wrap(String text, int column) {
        final List<String> result = new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            final Matcher prefixMatcher = QUOTE_PREFIX.matcher(line);
            final String prefix = prefixMatcher.find() ? prefixMatcher.group() : "";
            String rest = line;
            while (rest.length() > column) {
                // Searching back from the column keeps the piece within it: with column 10, "> aaa
                // bbb ccc" cuts at index 9, giving "> aaa bbb" and then "> ccc".
                int cut = rest.lastIndexOf(' ', column);
                // A space at or inside the quote prefix would leave an empty piece, so the first
                // space after the column is used and the long word overruns.
                if (cut <= prefix.length()) {
                    cut = rest.indexOf(' ', column);
                }
                // With no space left the rest stays one long line.
                if (cut < 0) {
                    break;
                }
                result.add(rest.substring(0, cut).stripTrailing());
                rest = prefix + rest.substring(cut + 1).stripLeading();
            }
            result.add(rest);
        }
        return String.join("\n", result);
    }

    /**
     * Walks the HTML tree into text; blockquotes are rendered by a renderer of their own and then
     * prefixed, the footnotes are shared.
     */
    private static final class TextRenderer {
        private final HtmlToTextOptions options;
        /**
         * Shared with the blockquote renderers, so footnote numbers keep counting through quotes.
         */
        private final List<String> footnotes;
        private final StringBuilder out = new StringBuilder();

        private TextRenderer(HtmlToTextOptions options, List<String> footnotes) {
            this.options = options;
            this.footnotes = footnotes;
        }

        private void children(Element element) {
            for (Node child : element.childNodes()) {
                // Text inside a pre at any depth keeps its whitespace and line breaks; other text
                // comes with whitespace runs collapsed.
                if (child instanceof TextNode textNode && inPre(element)) {
                    out.append(textNode.getWholeText());
                } else if (child instanceof TextNode textNode) {
                    inline(textNode.text());
                } else if (child instanceof Element childElement) {
                    element(childElement);
                }
            }
        }

        private static boolean inPre(Element element) {
            for (Element current = element; current != null; current = current.parent()) {
                if (current.normalName().equals("pre")) {
                    return true;
                }
            }
            return false;
        }

        private void element(Element element) {
            switch (element.normalName()) {
                // Dropped together with all their content.
                case "script", "style", "head", "title" -> {
                }
                case "br" -> out.append('\n');
                case "hr" -> block(false).append("----------").append('\n');
                case "img" -> {
                    if (options.images() == ImagesMode.ALT_TEXT && !element.attr("alt").isBlank()) {
                        inline("[image: " + element.attr("alt").trim() + "]");
                    }
                }
                case "a" -> link(element);
                case "table" -> table(element);
                case "blockquote" -> {
                    // Rendered apart so its finished text can be prefixed line by line; nested
                    // quotes thus get one prefix per level.
                    final TextRenderer quote = new TextRenderer(options, footnotes);
                    quote.children(element);
                    block(true);
                    // Empty lines get a bare ">" with no trailing space.
                    quote.text().lines().forEach(line -> out.append(line.isEmpty() ? ">" : "> " + line).append('\n'));
                    block(true);
                }
                case "li" -> {
                    block(false);
                    inline("- ");
                    children(element);
                    block(false);
                }
                // Set off by an empty line before and after; block() never doubles one already
                // there.
                case "p", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "pre" -> {
                    block(true);
                    children(element);
                    block(true);
                }
                default -> {
                    // Other elements follow jsoup's block flag: a div gets its own lines without
                    // an empty line, a span flows with the text.
                    final boolean isBlock = element.isBlock();
                    if (isBlock) {
                        block(false);
                    }
                    children(element);
                    if (isBlock) {
                        block(false);
                    }
                }
            }
        }

        private void link(Element element) {
            children(element);
            final String href = element.attr("href").trim();
            final String shown = href.regionMatches(true, 0, "mailto:", 0, 7) ? href.substring(7) : href;
            if (href.isEmpty() || href.startsWith("#") || shown.equalsIgnoreCase(element.text().trim())) {
                return;
            }
            switch (options.links()) {
                case INLINE -> inline(" (" + shown + ")");
                case FOOTNOTES -> {
                    footnotes.add(shown);
                    // The marker is the list size after adding, so the first footnote is [1].
                    inline("[" + footnotes.size() + "]");
                }
                case TEXT_ONLY -> {
                }
            }
        }

        private void table(Element table) {
            block(true);
            // Cells give only their trimmed text, so links inside a table add no footnote.
            for (Element row : table.select("tr")) {
                final List<String> cells = row.children().stream()
                    .filter(cell -> cell.normalName().equals("td") || cell.normalName().equals("th"))
                    .map(cell -> cell.text().trim())
                    .toList();
                if (options.tables() == TablesMode.PIPE) {
                    out.append(String.join(" | ", cells)).append('\n');
                } else {
                    cells.forEach(cell -> out.append(cell).append('\n'));
                }
            }
            block(true);
        }

        private void inline(String text) {
            // At a line's start leading whitespace is dropped, so no line begins with a space from
            // collapsed text.
            final boolean lineStart = out.isEmpty() || out.charAt(out.length() - 1) == '\n';
            out.append(lineStart ? text.stripLeading() : text);
        }

        /**
         * Ends the current line; with a blank line, also leaves one empty line after it.
         */
        private StringBuilder block(boolean blankLine) {
            if (!out.isEmpty() && out.charAt(out.length() - 1) != '\n') {
                out.append('\n');
            }
            // Keeps back-to-back blocks, such as two paragraphs, to one empty line between them.
            if (blankLine && !out.isEmpty() && !out.toString().endsWith("\n\n")) {
                out.append('\n');
            }
            return out;
        }

        private String text() {
            // Cuts trailing spaces from each line, shrinks runs of empty lines to one and strips
            // the whole: "a", three empty lines and "b" give "a", one empty line, "b".
            return out.toString().lines().map(String::stripTrailing)
                .reduce((a, b) -> a + "\n" + b).orElse("")
                .replaceAll("\n{3,}", "\n\n").strip();
        }
    }
}
