/*
 * Holds the settings for turning plain text into HTML as an immutable, serializable record. Its
 * compact constructor normalizes each component: reference components are never null, and positive
 * font sizes and line heights are clamped into their bounds. The Jackson factory fills missing
 * numbers and flags from defaults() and passes the rest to that constructor, which supplies its
 * own fallbacks. color() validates and upper-cases hex colors for the constructor and for callers,
 * and summary() uses formatNumber() to build a short readable label.
 */
package msh.app.lib.format;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/// @param fontFace          CSS font-family list, for example `Arial` or `Verdana, Arial`.
/// @param fontSize          Font size in the selected unit.
/// @param fontSizeUnit      CSS unit used for font size.
/// @param textColor         base text color as hex color.
/// @param backgroundColor   optional background color as hex color; empty means no background color.
/// @param lineHeight        unitless CSS line-height.
/// @param alignment         paragraph alignment.
/// @param direction         text direction.
/// @param autoLinks         whether URLs should be converted into links.
/// @param linkColor         optional link color as hex color; empty means the default link color.
/// @param quotedAsBlockquote render quoted lines as blockquote groups.
/// @param preserveWhitespace keep original indentation and repeated spaces.
/// @param monospace         render the whole document as monospace text.
/// @param styleSignature    style signature/footer text with styles matching the plain body text.
/// @param outputStructure   generated HTML structure preference.
public record TextToHtmlOptions(String fontFace,
                                double fontSize,
                                FontSizeUnit fontSizeUnit,
                                String textColor,
                                String backgroundColor,
                                double lineHeight,
                                TextAlignment alignment,
                                TextDirection direction,
                                boolean autoLinks,
                                String linkColor,
                                boolean quotedAsBlockquote,
                                boolean preserveWhitespace,
                                boolean monospace,
                                boolean styleSignature,
                                HtmlOutputStructure outputStructure) implements Serializable {
    /**
     * Fixed serialization id, so serialized instances stay readable as long as the record
     * components stay compatible.
     */
    @Serial
    private static final long serialVersionUID = 2631784540910217451L;

    public static final String DEFAULT_FONT_FACE = "Arial";
    public static final double DEFAULT_FONT_SIZE = 11.0d;
    public static final String DEFAULT_TEXT_COLOR = "#000000";
    public static final double DEFAULT_LINE_HEIGHT = 1.15d;
    /**
     * Line-height bounds for the constructor's clamp; a value at or below zero is replaced by
     * DEFAULT_LINE_HEIGHT instead of being clamped.
     */
    public static final double MIN_LINE_HEIGHT = 1.0d;
    public static final double MAX_LINE_HEIGHT = 2.0d;
    /**
     * Font-size bounds for the constructor's clamp; a value at or below zero is replaced by
     * DEFAULT_FONT_SIZE instead.
     */
    public static final double MIN_FONT_SIZE = 6.0d;
    public static final double MAX_FONT_SIZE = 72.0d;
    /**
     * Immutable list of font family names; the constructor does not check fontFace against it, so
     * any cleaned face is accepted.
     */
    public static final List<String> FONT_FACES = List.of(
            "Arial",
            "Calibri",
            "Verdana",
            "Tahoma",
            "Segoe UI",
            "Georgia",
            "Times New Roman",
            "Courier New"
    );

    /**
     * A '#' followed by exactly six or exactly three hex digits; color() uses matches(), so the
     * whole trimmed string must fit, and '#abcd' or 'abc' are rejected.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("#[0-9a-fA-F]{6}|#[0-9a-fA-F]{3}");

    /**
     * Boxed parameters let an absent JSON property arrive as null, and each null number or flag
     * takes its value from defaults(), e.g. absent autoLinks becomes true and absent monospace
     * false. Null strings and enums pass through unchanged because the compact constructor
     * supplies their fallbacks.
     */
    @JsonCreator
    public static TextToHtmlOptions fromJson(@JsonProperty("fontFace") String fontFace,
                                             @JsonProperty("fontSize") Double fontSize,
                                             @JsonProperty("fontSizeUnit") FontSizeUnit fontSizeUnit,
                                             @JsonProperty("textColor") String textColor,
                                             @JsonProperty("backgroundColor") String backgroundColor,
                                             @JsonProperty("lineHeight") Double lineHeight,
                                             @JsonProperty("alignment") TextAlignment alignment,
                                             @JsonProperty("direction") TextDirection direction,
                                             @JsonProperty("autoLinks") Boolean autoLinks,
                                             @JsonProperty("linkColor") String linkColor,
                                             @JsonProperty("quotedAsBlockquote") Boolean quotedAsBlockquote,
                                             @JsonProperty("preserveWhitespace") Boolean preserveWhitespace,
                                             @JsonProperty("monospace") Boolean monospace,
                                             @JsonProperty("styleSignature") Boolean styleSignature,
                                             @JsonProperty("outputStructure") HtmlOutputStructure outputStructure) {
        var defaults = TextToHtmlOptions.defaults();

        return new TextToHtmlOptions(
                fontFace,
                Optional.ofNullable(fontSize).orElse(defaults.fontSize()),
                fontSizeUnit,
                Optional.ofNullable(textColor).orElse(defaults.textColor()),
                backgroundColor,
                Optional.ofNullable(lineHeight).orElse(defaults.lineHeight()),
                alignment,
                direction,
                Optional.ofNullable(autoLinks).orElse(defaults.autoLinks()),
                linkColor,
                Optional.ofNullable(quotedAsBlockquote).orElse(defaults.quotedAsBlockquote()),
                Optional.ofNullable(preserveWhitespace).orElse(defaults.preserveWhitespace()),
                Optional.ofNullable(monospace).orElse(defaults.monospace()),
                Optional.ofNullable(styleSignature).orElse(defaults.styleSignature()),
                outputStructure
        );
    }

    /**
     * Runs on every construction, including defaults() and fromJson(), so stored values are always
     * the normalized ones. Font size 0 or -3 becomes 11, 100 becomes 72 and 3 becomes 6; line
     * height 2.5 becomes 2.0 and 0.5 becomes 1.0.
     */
    public TextToHtmlOptions {
        // A supplied face is passed through cleanFontFace, e.g. 'Verdana; x' becomes 'Verdana x'.
        fontFace = Objects.isNull(fontFace) || fontFace.isBlank() ? DEFAULT_FONT_FACE : cleanFontFace(fontFace);
        fontSize = fontSize <= 0 ? DEFAULT_FONT_SIZE : Math.clamp(fontSize, MIN_FONT_SIZE, MAX_FONT_SIZE);
        fontSizeUnit = Objects.isNull(fontSizeUnit) ? FontSizeUnit.PT : fontSizeUnit;
        // Colors that fail color() fall back to black for text and to an empty string for
        // background and link, which callers read as "no color".
        textColor = color(textColor).orElse(DEFAULT_TEXT_COLOR);
        backgroundColor = color(backgroundColor).orElse("");
        lineHeight = lineHeight <= 0 ? DEFAULT_LINE_HEIGHT : Math.clamp(lineHeight, MIN_LINE_HEIGHT, MAX_LINE_HEIGHT);
        alignment = Objects.isNull(alignment) ? TextAlignment.LEFT : alignment;
        direction = Objects.isNull(direction) ? TextDirection.LTR : direction;
        linkColor = color(linkColor).orElse("");
        outputStructure = Objects.isNull(outputStructure) ? HtmlOutputStructure.HTML_AND_TEXT : outputStructure;
    }

    /**
     * Passes only values the constructor leaves unchanged, so the result equals its own normalized
     * form; its flags are also the fallbacks that fromJson uses.
     */
    public static TextToHtmlOptions defaults() {
        return new TextToHtmlOptions(
                DEFAULT_FONT_FACE,
                DEFAULT_FONT_SIZE,
                FontSizeUnit.PT,
                DEFAULT_TEXT_COLOR,
                "",
                DEFAULT_LINE_HEIGHT,
                TextAlignment.LEFT,
                TextDirection.LTR,
                true,
                "",
                true,
                false,
                false,
                true,
                HtmlOutputStructure.HTML_AND_TEXT
        );
    }

    /**
     * Trims, matches against HEX_COLOR and upper-cases, so ' #a1b2c3 ' gives '#A1B2C3'. Null or
     * any non-matching text gives an empty Optional. Locale.ROOT keeps the case mapping
     * independent of the default locale.
     */
    public static Optional<String> color(String value) {
        return Optional.ofNullable(value)
                .map(String::trim)
                .filter(text -> HEX_COLOR.matcher(text).matches())
                .map(text -> text.toUpperCase(Locale.ROOT));
    }

    public static boolean isColor(String value) {
        return color(value).isPresent();
    }

    /**
     * Joins face, size, unit value and color, with the unit appended to the number without a
     * space. With monospace set, the face is replaced by 'Monospace', e.g. 'Monospace 11' followed
     * by the unit value and ' #000000'.
     */
    public String summary() {
        return "%s %s%s %s".formatted(
                monospace ? "Monospace" : fontFace,
                formatNumber(fontSize),
                fontSizeUnit.value(),
                textColor
        );
    }

    /**
     * Whole values print without a fraction, e.g. 11.0 gives '11'. Others are rounded to two
     * decimals, e.g. 11.456 becomes 1145.6, rounds to 1146 and prints as '11.46'.
     */
    public static String formatNumber(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(Math.round(value * 100d) / 100d);
    }

    /**
     * Removes double and single quotes, semicolons, braces, angle brackets and backslashes
     * wherever they occur. Commas and spaces survive, so 'Verdana, Arial' stays intact.
     */
    private static String cleanFontFace(String value) {
        return value.replaceAll("[\"';{}<>\\\\]", "").trim();
    }
}
