package msh.app.lib.variables;

import com.github.jknack.handlebars.Context;
import com.github.jknack.handlebars.EscapingStrategy;
import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Template;
import com.github.jknack.handlebars.ValueResolver;
import com.github.jknack.handlebars.context.MapValueResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.Attachment;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantType;
import msh.app.lib.external.ScriptVariables;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.userattributes.UserAttributeType;
import msh.app.lib.variables.handlebars.HandlebarsHelpers;
import msh.app.lib.variables.handlebars.HandlebarsSyntax;
import msh.app.lib.variables.iface.AbstractVariable;
import msh.lib.base.iface.IContext;

import org.apache.commons.lang3.Strings;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Variables are looked up in ScriptVariables first and fall back to the superclass. Whole values
 * are rendered through Handlebars with a per-format escaping engine.
 */
@Slf4j
public class VariablesParser extends AbstractVariable {

    /**
     * Maximum length of a variable value rendered into the message trace; longer values are truncated.
     */
    static final int TRACE_VALUE_MAX_LENGTH = 512;

    /**
     * Key of a repeated-section context map holding a back-reference to the {@link VariableModel}
     * that created it. This lets the {@code var} helper re-enter {@link VariablesParser} while the
     * section is being rendered.
     */
    static final String ITEM_MODEL = "__model";

    /**
     * Render a variable through the parser with the {@code var} helper. Two cases:
     *
     * <ul>
     *   <li>Inside a repeated section, the context is the item map carrying {@link #ITEM_MODEL},
     *       so the variable may be a per-item field (e.g. {@code fileName}).</li>
     *   <li>At top level, the context is the {@link VariableModel}, so the variable is a scalar or
     *       message variable.</li>
     * </ul>
     *
     * A per-item field yields its escaped value; any other variable is resolved and escaped through
     * the parser; a context with no parser yields the empty string.
     */
    static final Helper<Object> VAR_HELPER = (name, options) -> {
        final var variableName = String.valueOf(name);
        final Object topModel = options.context.model();
        // The top-level check comes first. The item-map branch is reached only inside a repeated
        // section.
        if (topModel instanceof final VariableModel model) {
            // Top level: resolve as a regular context-free variable
            return model.parser().resolveEscaped(variableName, model.format());
        }
        // Inside a repeated section: the context is the item map carrying the parser back-reference
        final Object modelRef = options.context.model();
        if (modelRef instanceof final Map<?, ?> item) {
            final Object backReference = item.get(ITEM_MODEL);
            if (backReference instanceof final VariableModel model) {
                // A per-item field wins over a message variable of the same name inside a repeated
                // section.
                if (item.containsKey(variableName)) {
                    // Per-item field: already a plain string, escape for the format
                    return model.parser().escapeItem(item.get(variableName), model.format());
                }
                // Not a per-item field: resolve as a regular context-free variable,
                // so missing-variable tracing still applies inside repeated sections
                return model.parser().resolveEscaped(variableName, model.format());
            }
        }
        // A context carrying no parser back-reference renders as the empty string.
        return "";
    };

    /**
     * Expose message data as a Handlebars-native repeated section through the {@code list} helper.
     * Each helper call re-enters {@link VariablesParser} to build a fresh per-item context map.
     */
    static final Helper<Object> LIST_HELPER = (name, options) -> {
        final var model = renderModel(options.context.model());
        // A null result comes from a context without a parser, an unknown list name or a missing
        // message.
        return Objects.nonNull(model) ? model.parser().list(String.valueOf(name), model) : null;
    };

    /**
     * Plain name lookups are escaped by the engine's strategy: none for text, HTML entities for
     * HTML.
     */
    static final Handlebars ENGINE_TEXT = engine(EscapingStrategy.NOOP);

    static final Handlebars ENGINE_HTML = engine(EscapingStrategy.HTML_ENTITY);

    /**
     * Compiled templates keyed by the already MSH-translated template source, per output format.
     * Compilation goes through {@link #ENGINE_TEXT}/{@link #ENGINE_HTML} respectively.
     */
    static final Map<String, Template> TEMPLATE_CACHE_TEXT = new ConcurrentHashMap<>();

    /**
     * Separate from the text cache because the same source compiles to a different template under
     * each engine.
     */
    static final Map<String, Template> TEMPLATE_CACHE_HTML = new ConcurrentHashMap<>();

    /**
     * Template sources that failed to compile. Values translating to one of them are kept unchanged
     * and not compiled again.
     */
    static final Set<String> FAILED_SOURCES = ConcurrentHashMap.newKeySet();

    private final Message message;

    private final IContext context;

    /**
     * The message may be null; list then yields null for every list name.
     */
    public VariablesParser(final IContext context, final Message message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String proceed(final Message message, final ContentFormatType format, final String variable) {
        return ScriptVariables.resolve(this.context, variable).orElseGet(() -> super.proceed(message, format, variable));
    }

    /**
     * Render the given value through Handlebars. MSH variable placeholders and constructs are
     * translated to Handlebars syntax first. Templates are compiled once per format and cached;
     * values that fail compilation or rendering are kept unchanged.
     *
     * @param value  The raw value; may contain variable placeholders or Handlebars expressions.
     * @param format The output format, selecting the matching escaping engine.
     * @return The rendered value, or the value unchanged on failure.
     */
    public String proceed(final String value, final ContentFormatType format) {
        // Null or empty values are returned as they are and never reach the template cache.
        if (Objects.isNull(value) || value.isEmpty()) {
            return value;
        }
        // The cache key is the translated source, so raw values that translate alike share one
        // compiled template.
        final var translated = HandlebarsSyntax.translateVariables(HandlebarsSyntax.translateConstructs(value));
        // Checked before compiling so a known-bad source is not compiled again on every call.
        if (FAILED_SOURCES.contains(translated)) {
            return value;
        }
        final Template template;
        try {
            // ConcurrentHashMap stores no mapping when the function throws, so a failed
            // compilation is recorded in FAILED_SOURCES instead.
            template = templateCache(format).computeIfAbsent(translated, source -> compile(source, engine(format)));
        } catch (final Exception e) {
            // Not a valid Handlebars template: keep it unchanged and never try it again
            FAILED_SOURCES.add(translated);
            log.warn("Cannot render '{}' through Handlebars, keeping it unchanged: {}", traceValue(value), e.getMessage());
            return value;
        }
        try {
            // Resolver order matters. VARIABLE_RESOLVER handles names on the VariableModel through
            // the parser. MapValueResolver then serves item maps inside repeated sections.
            return template.apply(Context.newBuilder(new VariableModel(this, format))
                    .resolver(VARIABLE_RESOLVER, MapValueResolver.INSTANCE)
                    .build());
        } catch (final Exception e) {
            // Rendering failure for this message only
            log.warn("Cannot render '{}' for this message, keeping it unchanged: {}", traceValue(value), e.getMessage(), e);
            return value;
        }
    }

    /**
     * Both engines carry the same helpers, so templates behave alike apart from escaping.
     */
    private static Handlebars engine(final EscapingStrategy strategy) {
        final var engine = HandlebarsHelpers.register(new Handlebars().with(strategy));
        engine.registerHelper("var", VAR_HELPER);
        engine.registerHelper("list", LIST_HELPER);
        return engine;
    }

    /**
     * Unwrap the parser back-reference from a list/var helper's model, which is either the
     * {@link VariableModel} itself at top level or an item map carrying it inside a repeated section.
     */
    private static VariableModel renderModel(final Object contextModel) {
        if (contextModel instanceof final VariableModel model) {
            return model;
        }
        if (contextModel instanceof final Map<?, ?> item && item.get(ITEM_MODEL) instanceof final VariableModel model) {
            return model;
        }
        return null;
    }

    private static Handlebars engine(final ContentFormatType format) {
        return format == ContentFormatType.HTML ? ENGINE_HTML : ENGINE_TEXT;
    }

    private static Map<String, Template> templateCache(final ContentFormatType format) {
        return format == ContentFormatType.HTML ? TEMPLATE_CACHE_HTML : TEMPLATE_CACHE_TEXT;
    }

    /**
     * Wraps the checked exception from compileInline, because a computeIfAbsent mapping function
     * cannot throw checked exceptions.
     */
    private static Template compile(final String source, final Handlebars engine) {
        try {
            return engine.compileInline(source);
        } catch (final Exception e) {
            // Unchecked, so the failure can leave the cache's computeIfAbsent
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Resolves simple Handlebars names on a {@link VariableModel} through the parser. Other contexts
     * and complex expressions are left to the following resolvers because this resolver returns
     * {@link ValueResolver#UNRESOLVED} for them.
     */
    static final ValueResolver VARIABLE_RESOLVER = new ValueResolver() {

        @Override
        public Object resolve(final Object context, final String name) {
            if (context instanceof final VariableModel model) {
                return model.parser().resolveRaw(name, model.format());
            }
            return UNRESOLVED;
        }

        @Override
        public Object resolve(final Object context) {
            return UNRESOLVED;
        }

        @Override
        public Set<Map.Entry<String, Object>> propertySet(final Object context) {
            // The model exposes no enumerable properties; names are only resolved one at a time.
            return Set.of();
        }
    };

    /**
     * Back-reference handed to Handlebars; lets {@link #VARIABLE_RESOLVER} and the helpers re-enter
     * the parser with the output format in use.
     */
    record VariableModel(VariablesParser parser, ContentFormatType format) {
    }

    /**
     * Resolve a variable for the {@code var} helper: escape the built value for the format and
     * trace it as an actually referenced variable.
     */
    String resolveEscaped(final String variable, final ContentFormatType format) {
        // A null result becomes the empty string before tracing, so the missing-variable reason is
        // looked up for it.
        final var value = nullToEmpty(proceed(format, variable));
        trace(variable, value);
        return value;
    }

    /**
     * Resolve a variable for a plain name lookup in Handlebars. The built value is returned as is,
     * without escaping or tracing here; Handlebars applies the engine's escaping strategy.
     */
    String resolveRaw(final String variable, final ContentFormatType format) {
        // Not traced, so plain name lookups do not appear in the message trace; only the var
        // helper traces.
        return proceed(this.message, format, variable);
    }

    /**
     * Expose a message list (attachments, headers or recipients) as items for a Handlebars repeated
     * section, each item carrying the fields exposed by that list.
     *
     * @param name The list name, e.g. {@code message:attachments}.
     * @return The items, or null for an unknown list or when there is no message.
     */
    List<Map<String, Object>> list(final String name, final VariableModel model) {
        if (Objects.isNull(this.message)) {
            return null;
        }
        return switch (name) {
            case "message:attachments" -> this.message.getAttachmentCollection().stream()
                    .map(attachment -> attachmentItem(attachment, model))
                    .toList();
            case "message:headers" -> this.message.getHeaderCollection().stream()
                    .map(header -> headerItem(header, model))
                    .toList();
            // Both list names yield the same items: TO, CC and BCC recipients in that order of
            // types.
            case "message:recipients", "message:envelope:recipients" -> this.message.getRecipients(List.of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC)).stream()
                    .map(participant -> recipientItem(participant, model))
                    .toList();
            default -> null;
        };
    }

    private Map<String, Object> attachmentItem(final Attachment attachment, final VariableModel model) {
        // Map.of rejects null values, so nullable fields pass through nullToEmpty first. Size is
        // stored as a string like the other fields.
        return item(model, Map.of(
                "fileName", nullToEmpty(attachment.fileName()),
                "size", String.valueOf(attachment.size()),
                "contentType", nullToEmpty(attachment.contentType()),
                "type", nullToEmpty(attachment.type())));
    }

    private Map<String, Object> headerItem(final MimeHeader header, final VariableModel model) {
        return item(model, Map.of(
                "name", nullToEmpty(header.getName()),
                "value", nullToEmpty(header.getValue())));
    }

    private Map<String, Object> recipientItem(final Participant participant, final VariableModel model) {
        return item(model, Map.of(
                "email", participant.mailAddress().getAddress(),
                "type", participant.type().name()));
    }

    private Map<String, Object> item(final VariableModel model, final Map<String, String> fields) {
        // A back-reference lets variables inside a repeated section re-enter the parser.
        final var itemMap = new HashMap<String, Object>(fields);
        itemMap.put(ITEM_MODEL, model);
        return itemMap;
    }

    /**
     * Escape a per-item field value for the target format. Unlike top-level scalars this does not
     * go through the message variable resolution, as the value comes from an item map.
     */
    String escapeItem(final Object value, final ContentFormatType format) {
        final var raw = Objects.isNull(value) ? "" : String.valueOf(value);
        // Only HTML is escaped; every other format gets the raw string. A null value renders as
        // the empty string.
        return format == ContentFormatType.HTML ? StringEscapeUtils.escapeHtml4(raw) : raw;
    }

    private String nullToEmpty(final String value) {
        return Objects.isNull(value) ? "" : value;
    }

    private void trace(final String variable, final String value) {
        Optional.ofNullable(this.context)
                .map(c -> c.get(IMessageProcessingTrace.class))
                .map(IMessageProcessingTrace.class::cast)
                .ifPresent(trace -> trace.info("Replaced variable '%s' with '%s'%s",
                        variable,
                        traceValue(value),
                        // An empty result also traces the reason the variable is missing, if known
                        emptyReason(variable, value).map(reason -> " - " + reason).orElse("")));
    }

    /**
     * The reason a variable resolved empty: only looked up when the value is null or empty.
     */
    private Optional<String> emptyReason(final String variable, final String value) {
        // The reason is only looked up when the value is null or empty; a non-empty value never
        // carries one.
        if (Objects.isNull(value) || value.isEmpty()) {
            return ScriptVariables.missingReason(this.context, variable);
        }
        return Optional.empty();
    }

    /**
     * Render a value for the trace. Values beyond {@link #TRACE_VALUE_MAX_LENGTH} are truncated so
     * large variable contents cannot weigh on the tracing.
     *
     * @param value The raw variable value; may be null.
     * @return The (possibly truncated) value for the trace.
     */
    private static String traceValue(final String value) {
        if (Objects.isNull(value)) {
            return "";
        }
        if (value.length() <= TRACE_VALUE_MAX_LENGTH) {
            return value;
        }
        // A 600-character value becomes its first 512 characters followed by "... (truncated, 600
        // chars total)".
        return "%s... (truncated, %d chars total)".formatted(value.substring(0, TRACE_VALUE_MAX_LENGTH), value.length());
    }

    private String proceed(final ContentFormatType format, final String variable) {
        final var result = proceed(this.message, format, variable);
        // The switch expression has no default, so a new ContentFormatType constant will not
        // compile until it is handled here.
        return switch (format) {
            case TEXT -> result;
            // Special variable values (the photo placeholder and filename-per-line lists)
            // must not be HTML escaped
            case HTML -> isSpecialVariable(variable) ? result : StringEscapeUtils.escapeHtml4(result);
        };
    }

    /**
     * A special variable is expected to contain special characters that should not be HTML escaped.
     *
     * @param variable The variable placeholder.
     * @return True when the variable content must not be HTML escaped.
     */
    private boolean isSpecialVariable(final String variable) {
        final var photoPlaceholder = UserAttributeType.PHOTO.getPlaceholder();
        // Matching ignores case. The photo placeholder counts when used alone or followed by ":"
        // and a suffix.
        return photoPlaceholder.equalsIgnoreCase(variable)
                || Strings.CI.startsWith(variable, photoPlaceholder + ":")
                // Only exists as process variable, not as UserAttributeType
                || variable.toLowerCase().contains("filenames_perline");
    }

    private enum State {
        NORMAL,
        VARIABLE,
    }

    /**
     * Renders first, then splits the result, so spaces produced by variables also separate
     * arguments unless they fall inside double quotes.
     */
    public String[] proceedWithSplit(final String value, final ContentFormatType format) {
        final var args = proceed(value, format);
        return split(args);
    }

    /**
     * Splits on spaces outside double quotes and keeps the quote characters. a "b c" d gives [a,
     * "b c", d]. Two spaces in a row give an empty entry, empty input gives one empty entry, and
     * an unclosed quote takes the rest of the input into one entry.
     */
    private String[] split(final String args) {
        State state = State.NORMAL;
        final var filteredArgs = args.trim();
        final var array = new ArrayList<String>();
        var current = new StringBuilder();
        for (int i = 0; i < filteredArgs.length(); i += 1) {
            char ch = filteredArgs.charAt(i);
            switch (state) {
                case NORMAL:
                    if (ch == ' ') {
                        array.add(current.toString());
                        current = new StringBuilder();
                        continue;
                    } else if (ch == '"') {
                        state = State.VARIABLE;
                    }
                    break;
                case VARIABLE:
                    if (ch == '"') {
                        state = State.NORMAL;
                    }
                    break;
            }
            current.append(ch);
        }
        // The last entry is added after the loop, so the result is never an empty array.
        array.add(current.toString());
        return array.toArray(new String[array.size()]);
    }

}
