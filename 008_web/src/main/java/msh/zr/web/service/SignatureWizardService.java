package msh.zr.web.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.jknack.handlebars.Handlebars;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.variables.handlebars.HandlebarsHelpers;
import msh.app.lib.variables.handlebars.HandlebarsSyntax;

import org.springframework.stereotype.Service;

/**
 * Backend of the signature wizard: loads the Handlebars layouts, (de)serialises the wizard
 * state and renders signature HTML by prefilling the layout's field tokens.
 * Disabled fields are emitted as empty strings.
 *
 * <p>{@link HandlebarsPartialEvaluator} first resolves the layout's conditional blocks against
 * the state; conditions on a field holding a single merge token stay open. Then every
 * {@code {token}} is replaced by its prefilled value or the empty string.
 */
@Slf4j
@Service
public class SignatureWizardService {

    /**
     * Available signature layouts; each id has a matching {@code /signature-wizard/<id>.hbs}
     * resource.
     */
    private static final List<String> LAYOUTS = List.of("CLASSIC");

    /** 6-digit hex colour (for example {@code #002cf0}). */
    private static final Pattern COLOR = Pattern.compile("^#[0-9a-fA-F]{6}$");

    /**
     * These are the fallbacks when validation fails. The font defaults are themselves members of
     * FONT_FAMILIES and FONT_SIZES, so normalising an already normalised state changes nothing.
     */
    private static final String DEFAULT_PRIMARY_COLOR = "#002cf0";
    private static final String DEFAULT_SECONDARY_COLOR = "#808080";
    private static final String DEFAULT_FONT_FAMILY = "sans-serif";
    private static final String DEFAULT_FONT_SIZE = "9pt";

    /** Offered signature font sizes. */
    private static final List<String> FONT_SIZES = List.of("8pt", "9pt", "10pt", "11pt", "12pt", "14pt");

    /** Offered signature font families; the first is the default. */
    private static final List<String> FONT_FAMILIES = List.of(
            "sans-serif", "serif", "monospace", "Comic Sans MS", "Garamond", "Georgia", "Tahoma", "Trebuchet MS",
            "Verdana");

    /** A bare {@code {token}} placeholder. */
    private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z][a-zA-Z0-9]*)\\}");

    /** A condition consisting of a single merge token (evaluated at mail-render time). */
    private static final Pattern MERGE_TOKEN = Pattern.compile("^\\{[a-zA-Z][a-zA-Z0-9:]*\\}$");

    /**
     * A bare {@code {token}} that is not part of a Handlebars {@code {{ }}} construct; the
     * look-arounds keep constructs already written with double braces intact.
     */
    private static final Pattern PREVIEW_TOKEN = Pattern
            .compile("(?<![{])\\{([a-zA-Z][a-zA-Z0-9]*)\\}(?![}])");

    /**
     * Unknown JSON properties are ignored, so stored state carrying fields this record lacks still
     * parses.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Handlebars handlebars = HandlebarsHelpers.register(new Handlebars());
    /**
     * The cache is keyed by the upper-case layout id. A concurrent map is used because the
     * singleton service is shared between requests. Each layout is read once for the life of the
     * service.
     */
    private final Map<String, String> layoutCache = new ConcurrentHashMap<>();

    /**
     * Normalises block constructs via the shared implementation, see
     * {@link HandlebarsSyntax#translateConstructs(String)}.
     */
    static String translateBlocks(String source) {
        return HandlebarsSyntax.translateConstructs(source);
    }

    /** Default state: every field enabled with its token, classic layout. */
    public WizardState defaults() {
        return new WizardState(
                "CLASSIC",
                DEFAULT_FONT_FAMILY,
                DEFAULT_FONT_SIZE,
                DEFAULT_PRIMARY_COLOR,
                DEFAULT_SECONDARY_COLOR,
                new WizardState.FieldState(true, "{photo}"),
                new WizardState.FieldState(true, "{firstName}"),
                new WizardState.FieldState(true, "{lastName}"),
                new WizardState.FieldState(true, "{jobTitle}"),
                new WizardState.FieldState(true, "{company}"),
                new WizardState.FieldState(true, "{mail}"),
                new WizardState.FieldState(true, "{phoneNumber}"),
                new WizardState.FieldState(true, "{mobileNumber}"),
                new WizardState.FieldState(true, "{streetAddress}"),
                new WizardState.FieldState(true, "{postalCode}"),
                new WizardState.FieldState(true, "{city}"));
    }

    /**
     * Parses stored wizard state, falling back to {@link #defaults()} for a blank or
     * unreadable value.
     */
    public WizardState parse(String json) {
        if (Objects.isNull(json) || json.isBlank()) {
            return defaults();
        }
        try {
            // Parsed state is normalised, so absent fields and out-of-range fonts or colours are
            // replaced. Any failure, including one inside normalize, yields defaults instead of an
            // exception.
            return normalize(mapper.readValue(json, WizardState.class));
        } catch (Exception e) {
            log.warn("Cannot parse wizard state, using defaults: {}", e.getMessage());
            return defaults();
        }
    }

    /** Serialises the wizard state for persistence. */
    public String toJson(WizardState state) {
        try {
            return mapper.writeValueAsString(state);
        } catch (Exception e) {
            log.warn("Cannot serialize wizard state: {}", e.getMessage());
            // An empty result parses back to defaults.
            return "";
        }
    }

    /**
     * Renders the signature HTML: conditional blocks are evaluated against the state,
     * {@code {token}} sources are substituted with the prefilled values (disabled fields
     * become empty strings) and the selected colours / font family / font size are applied
     * via the layout's {@code {primaryColor}} / {@code {secondaryColor}} / {@code {fontFamily}}
     * / {@code {fontSize}} placeholders.
     */
    public String generate(WizardState state) {
        // Normalising makes every FieldState non-null, which conditionState and resolve rely on.
        WizardState s = normalize(state);
        Map<String, HandlebarsPartialEvaluator.TriState> conditions = Map.ofEntries(
                Map.entry("photo", conditionState(s.photo())),
                Map.entry("firstName", conditionState(s.firstName())),
                Map.entry("lastName", conditionState(s.lastName())),
                Map.entry("jobTitle", conditionState(s.jobTitle())),
                Map.entry("company", conditionState(s.company())),
                Map.entry("mail", conditionState(s.mail())),
                Map.entry("phoneNumber", conditionState(s.phoneNumber())),
                Map.entry("mobileNumber", conditionState(s.mobileNumber())),
                Map.entry("streetAddress", conditionState(s.streetAddress())),
                Map.entry("postalCode", conditionState(s.postalCode())),
                Map.entry("city", conditionState(s.city())));
        // Blocks are resolved on the layout text before any value is substituted, so field values
        // never take part in block evaluation.
        String html = HandlebarsPartialEvaluator.evaluate(loadLayout(s.layoutId()), conditions).trim();

        // Drop blank lines left behind by evaluated blocks.
        html = html.lines().filter(line -> !line.isBlank()).collect(Collectors.joining("\n"));

        // A field whose value is its own token keeps that token: the default {firstName} resolves
        // to {firstName} and is left for mail-render time. Disabled fields become empty strings.
        html = html.replace("{photo}", resolve(s.photo()));
        html = html.replace("{firstName}", resolve(s.firstName()));
        html = html.replace("{lastName}", resolve(s.lastName()));
        html = html.replace("{jobTitle}", resolve(s.jobTitle()));
        html = html.replace("{company}", resolve(s.company()));
        html = html.replace("{mail}", resolve(s.mail()));
        html = html.replace("{phoneNumber}", resolve(s.phoneNumber()));
        html = html.replace("{mobileNumber}", resolve(s.mobileNumber()));
        html = html.replace("{streetAddress}", resolve(s.streetAddress()));
        html = html.replace("{postalCode}", resolve(s.postalCode()));
        html = html.replace("{city}", resolve(s.city()));
        // Style placeholders are validated again. After normalize this returns the same values.
        html = html.replace("{fontFamily}", validFont(s.fontFamily()));
        html = html.replace("{fontSize}", validFontSize(s.fontSize()));
        html = html.replace("{primaryColor}", validColor(s.primaryColor(), DEFAULT_PRIMARY_COLOR));
        html = html.replace("{secondaryColor}", validColor(s.secondaryColor(), DEFAULT_SECONDARY_COLOR));
        return html;
    }

    /** The font families offered by the wizard, in selector order (first is the default). */
    public List<String> fontFamilies() {
        return FONT_FAMILIES;
    }

    /** The font sizes offered by the wizard, in selector order. */
    public List<String> fontSizes() {
        return FONT_SIZES;
    }

    /** Returns the colour when it is a valid hex colour, {@code fallback} otherwise. */
    private String validColor(String color, String fallback) {
        String candidate = nullToEmpty(color).trim();
        // The colour is trimmed and must then match exactly. For example, #abc has only three
        // digits and falls back.
        return COLOR.matcher(candidate).matches() ? candidate : fallback;
    }

    /** Returns the font family when offered, the default otherwise. */
    private String validFont(String fontFamily) {
        String candidate = nullToEmpty(fontFamily).trim();
        return FONT_FAMILIES.contains(candidate) ? candidate : DEFAULT_FONT_FAMILY;
    }

    /** Returns the font size when offered, the default otherwise. */
    private String validFontSize(String fontSize) {
        String candidate = nullToEmpty(fontSize).trim();
        return FONT_SIZES.contains(candidate) ? candidate : DEFAULT_FONT_SIZE;
    }

    /**
     * Renders the signature with sample values substituted - the live preview counterpart of
     * {@link #generate(WizardState)}.
     *
     * <p>The generated source goes through the real Handlebars engine with a context built
     * from {@code sampleValues}, whose keys are braced {@code {token}} placeholders. Afterwards
     * every key still present in the output is replaced by its sample text.
     */
    public String preview(WizardState state, Map<String, String> sampleValues) {
        // The generated HTML is translated to Handlebars syntax first. Then each bare token is
        // wrapped in triple braces, so Handlebars inserts the sample without HTML-escaping it.
        // Tokens already inside double braces are left alone.
        String source = HandlebarsSyntax.translateConstructs(generate(state));
        // Turn bare {token} placeholders into unescaped Handlebars expressions.
        source = PREVIEW_TOKEN.matcher(source).replaceAll("{{{$1}}}");
        // Context keys without braces.
        HashMap<String, String> context = new HashMap<>();
        // Only keys matching TOKEN enter the context, with their braces stripped, so {city}
        // becomes city. Keys containing a colon never match and stay literal in the source.
        sampleValues.forEach((token, sample) -> {
            Matcher m = TOKEN.matcher(token);
            if (m.matches()) {
                context.put(m.group(1), sample);
            }
        });
        String rendered;
        try {
            rendered = handlebars.compileInline(source).apply(context);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot render signature preview", e);
        }
        // This literal pass handles whatever Handlebars left untouched, such as colon tokens.
        for (Map.Entry<String, String> entry : sampleValues.entrySet()) {
            rendered = rendered.replace(entry.getKey(), entry.getValue());
        }
        return rendered;
    }

    /** Validates fonts and colours and fills null fields with defaults. */
    private WizardState normalize(WizardState state) {
        // A null field takes the default, which is enabled and holds its own token. layoutId
        // passes through unchanged and is checked in loadLayout.
        WizardState d = defaults();
        return new WizardState(
                state.layoutId(),
                validFont(state.fontFamily()),
                validFontSize(state.fontSize()),
                validColor(state.primaryColor(), DEFAULT_PRIMARY_COLOR),
                validColor(state.secondaryColor(), DEFAULT_SECONDARY_COLOR),
                orDefault(state.photo(), d.photo()),
                orDefault(state.firstName(), d.firstName()),
                orDefault(state.lastName(), d.lastName()),
                orDefault(state.jobTitle(), d.jobTitle()),
                orDefault(state.company(), d.company()),
                orDefault(state.mail(), d.mail()),
                orDefault(state.phoneNumber(), d.phoneNumber()),
                orDefault(state.mobileNumber(), d.mobileNumber()),
                orDefault(state.streetAddress(), d.streetAddress()),
                orDefault(state.postalCode(), d.postalCode()),
                orDefault(state.city(), d.city()));
    }

    private WizardState.FieldState orDefault(WizardState.FieldState field, WizardState.FieldState fallback) {
        return Objects.isNull(field) ? fallback : field;
    }

    private String resolve(WizardState.FieldState field) {
        return field.enabled() ? escapeHtml(nullToEmpty(field.value())) : "";
    }

    /**
     * Maps a field to a {@link HandlebarsPartialEvaluator.TriState}: disabled fields and
     * blank values are {@code FALSE}, a single merge token is {@code UNKNOWN} (its value
     * exists only once the mail is rendered) and any other non-blank text is {@code TRUE}.
     */
    private HandlebarsPartialEvaluator.TriState conditionState(WizardState.FieldState field) {
        // Whitespace-only counts as blank. For example, {company} gives UNKNOWN, while plain text
        // gives TRUE.
        String value = field.enabled() ? nullToEmpty(field.value()).trim() : "";
        if (value.isEmpty()) {
            return HandlebarsPartialEvaluator.TriState.FALSE;
        }
        return MERGE_TOKEN.matcher(value).matches()
                ? HandlebarsPartialEvaluator.TriState.UNKNOWN
                : HandlebarsPartialEvaluator.TriState.TRUE;
    }

    /** Minimal HTML escaping so prefilled values cannot break the signature markup. */
    private String escapeHtml(String value) {
        // Ampersand is escaped first. Otherwise the entities made by the later replacements would
        // be escaped again, turning < into &amp;lt;.
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** Loads (and caches) the Handlebars layout for the given id, defaulting to classic. */
    private String loadLayout(String layoutId) {
        // Matching is case-insensitive, and null or unknown ids fall back to CLASSIC.
        // layoutId.toUpperCase() runs only after contains succeeded, so null is never
        // dereferenced.
        String id = LAYOUTS.contains(nullToEmpty(layoutId).toUpperCase()) ? layoutId.toUpperCase() : "CLASSIC";
        // The resource name is lower case, so CLASSIC loads /signature-wizard/classic.hbs. A read
        // that throws records nothing in the cache, so the next call tries again.
        return layoutCache.computeIfAbsent(id, key -> readResource("/signature-wizard/" + key.toLowerCase() + ".hbs"));
    }

    private String readResource(String path) {
        try (InputStream in = SignatureWizardService.class.getResourceAsStream(path)) {
            if (Objects.isNull(in)) {
                // A missing resource fails with an exception rather than rendering an empty
                // layout.
                throw new IllegalStateException("Missing resource " + path);
            }
            // Every BOM character is removed, not only a leading one, so none reaches the
            // generated HTML.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    // Strip a UTF-8 BOM.
                    .replace("\ufeff", "");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read resource " + path, e);
        }
    }

    private String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }
}
