package msh.zr.web.views.templates;

import com.github.jknack.handlebars.EscapingStrategy;
import com.github.jknack.handlebars.Handlebars;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import msh.app.lib.variables.handlebars.HandlebarsHelpers;
import msh.app.lib.variables.handlebars.HandlebarsSyntax;

/** 
 * Renders template content with the catalog's sample values in place of the variables.
 */
final class TemplatePreview {

    /** 
     * Matches simple single-brace tokens such as {firstName}, but not Handlebars constructs. */
    private static final Pattern TOKEN = Pattern.compile("(?<![{])\\{([a-zA-Z][a-zA-Z0-9]*)\\}(?![}])");
    /**
     * One shared engine; helpers are registered once, when the class loads.
     */
    private static final Handlebars HANDLEBARS = createEngine();

    private static Handlebars createEngine() {
        // NOOP escaping inserts sample values as raw markup, so the photo sample renders as an
        // image.
        Handlebars handlebars = HandlebarsHelpers.register(new Handlebars()
                .with(EscapingStrategy.NOOP));
        // An unknown list name gives null.
        handlebars.registerHelper("list", (name, options) ->
                TemplateVariableCatalog.sampleLists().get(String.valueOf(name)));
        return handlebars;
    }

    /** 
     * Renders the template content with the sample values.
     * On a rendering error the original content is used; remaining tokens are then replaced literally. */
    static String render(String content) {
        Map<String, String> samples = TemplateVariableCatalog.sampleValues();
        String source = HandlebarsSyntax.translateConstructs(content);
        // Converts "{firstName}" to "{{firstName}}"; "{{x}}" and colon tokens such as
        // "{message:id}" are left unchanged.
        source = TOKEN.matcher(source).replaceAll("{{$1}}");

        // Keys are bare names: "{firstName}" becomes "firstName"; tokens with colons never enter
        // the context.
        Map<String, String> context = new HashMap<>();
        samples.forEach((token, sample) -> {
            Matcher matcher = TOKEN.matcher(token);
            if (matcher.matches()) {
                context.put(matcher.group(1), sample);
            }
        });
        String rendered;
        try {
            rendered = HANDLEBARS.compileInline(source).apply(context);
        } catch (Exception ex) {
            // Falls back to the untranslated content, so only the literal replacement below
            // applies to it.
            rendered = content;
        }
        // Replace the tokens that are still left (e.g. those with colons) with their sample values
        for (Map.Entry<String, String> entry : samples.entrySet()) {
            // Plain text replacement in the map's insertion order; only a token written exactly as
            // listed is matched.
            rendered = rendered.replace(entry.getKey(), entry.getValue());
        }
        return rendered;
    }

    private TemplatePreview() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
