/*
 * Computes character offsets in an HTML string where content can be inserted. The start offset
 * falls just after an opening tag, and the end offset falls just before the trailing run of
 * closing body and html tags. Both searches use case-insensitive regular expressions. When no tag
 * is found they fall back to 0 and the string length.
 */
package msh.app.lib;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

/**
 * Where content may be inserted in an HTML body.
 */
@UtilityClass
public class HtmlContentBounds {

    private static final Pattern BODY_OPEN = Pattern.compile("(?i)<body\\b[^>]*>");
    private static final Pattern HEAD_CLOSE = Pattern.compile("(?i)</head\\s*>");
    private static final Pattern HTML_OPEN = Pattern.compile("(?i)<html\\b[^>]*>");
    private static final Pattern CLOSING_TAG = Pattern.compile("(?i)</(?:body|html)\\s*>");

    public static int contentStart(String html) {
        // Tries the body opening tag, then the head closing tag, then the html opening tag, and
        // returns the end of the first match found; "<html><body>x" gives 12.
        return endOf(BODY_OPEN, html)
                .or(() -> endOf(HEAD_CLOSE, html))
                .or(() -> endOf(HTML_OPEN, html))
                .orElse(0);
    }

    public static int contentEnd(String html) {
        int end = html.length();
        int insertAt = html.length();
        // Steps backward over whitespace and closing body or html tags: "x</body>\n</html>" first
        // moves to 9, then to 1, then stops at 'x' and returns 1.
        while (true) {
            int trimmed = trimTrailingWhitespace(html, end);
            int tagStart = html.lastIndexOf("</", trimmed - 1);
            if (tagStart < 0 || !CLOSING_TAG.matcher(html.substring(tagStart, trimmed)).matches()) {
                return insertAt;
            }
            insertAt = end = tagStart;
        }
    }

    private static Optional<Integer> endOf(Pattern pattern, String html) {
        Matcher matcher = pattern.matcher(html);
        return matcher.find() ? Optional.of(matcher.end()) : Optional.empty();
    }

    private static int trimTrailingWhitespace(String text, int end) {
        int index = end;
        while (index > 0 && Character.isWhitespace(text.charAt(index - 1))) {
            index--;
        }
        return index;
    }
}
