package msh.app.lib.variables.handlebars;

import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

/**
 * Translates the single-brace template syntax into Handlebars.
 *
 * <ul>
 *   <li>Constructs: {@code {#if a}}, {@code {else if and a b}}, {@code {else}}, {@code {/if}}, and
 *       likewise {@code #unless}, {@code #each}, {@code #with}. A condition that starts with an
 *       operator ({@code and}, {@code or}, {@code not}, {@code eq} …) becomes a subexpression:
 *       {@code {#if and a b}} gives {@code {{#if (and a b)}}}. {@code {#each message:attachments}}
 *       walks the named message list: {@code {{#each (list "message:attachments")}}}.</li>
 *   <li>Variables: {@code {firstName}} or {@code {misc:date:dd/MM/yyyy HH:mm}} gives
 *       {@code {{{var "…"}}}}: the {@code var} helper escapes the value for the format itself, so
 *       the engine must not escape it again.</li>
 * </ul>
 *
 * Text already in double braces is left as it is, and so are the contents of HTML
 * {@code <style>} elements, whose CSS rules also use braces.
 */
@UtilityClass
public class HandlebarsSyntax {

	private static final Pattern CONSTRUCT = Pattern.compile(
			"(?<!\\{)\\{(?:([#/])(if|unless|each|with)|(else))(?:[\\s\\u00A0]+([^{}]*?))?[\\s\\u00A0]*\\}(?!\\})");

	private static final Pattern VARIABLE = Pattern.compile(
			"(?<!\\{)\\{([A-Za-z][A-Za-z0-9_]*(?::[^{}\"\\r\\n;]*)?)\\}(?!\\})");

	private static final Pattern STYLE = Pattern.compile("(?is)<style\\b.*?</style\\s*>");

	private static final Set<String> OPERATORS = Set.of("and", "or", "not", "eq", "neq", "gt", "gte", "lt", "lte");

	private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_@][A-Za-z0-9_.@/-]*");

	public static String translateConstructs(String source) {
		return outsideStyles(source, HandlebarsSyntax::constructs);
	}

	public static String translateVariables(String source) {
		return outsideStyles(source, text -> VARIABLE.matcher(text)
				.replaceAll(match -> Matcher.quoteReplacement("{{{var \"" + match.group(1) + "\"}}}")));
	}

	private static String constructs(String text) {
		return CONSTRUCT.matcher(text).replaceAll(match -> Matcher.quoteReplacement(construct(match)));
	}

	/**
	 * {@code {/if}} gives {@code {{/if}}}; {@code {else if x}} gives {@code {{else if x}}}.
	 */
	private static String construct(MatchResult match) {
		final var argument = match.group(4);
		if (match.group(3) != null) {
			if (argument == null) {
				return "{{else}}";
			}
			final var words = argument.trim().split("[\\s\\u00A0]+", 2);
			// Only "else if/unless …" chains; anything else after else is not a construct
			return words.length == 2 && Set.of("if", "unless").contains(words[0])
					? "{{else " + words[0] + " " + expression(words[1]) + "}}"
					: match.group();
		}
		if ("/".equals(match.group(1))) {
			return argument == null ? "{{/" + match.group(2) + "}}" : match.group();
		}
		if (argument == null) {
			return match.group();
		}
		final var helper = match.group(2);
		if ("each".equals(helper) && argument.contains(":") && PLAIN_NAME.matcher(argument.replace(":", "")).matches()) {
			return "{{#each (list \"" + argument.trim() + "\")}}";
		}
		return "{{#" + helper + " " + expression(argument) + "}}";
	}

	/**
	 * "and a b" gives "(and a b)"; a single operand or a subexpression stays as written.
	 */
	private static String expression(String condition) {
		final var tokens = condition.trim().split("[\\s\\u00A0]+");
		if (tokens.length > 1 && OPERATORS.contains(tokens[0])) {
			return "(" + String.join(" ", tokens) + ")";
		}
		return condition.trim();
	}

	private static String outsideStyles(String source, UnaryOperator<String> translate) {
		if (source == null) {
			return null;
		}
		final var result = new StringBuilder();
		final var styles = STYLE.matcher(source);
		var position = 0;
		while (styles.find()) {
			result.append(translate.apply(source.substring(position, styles.start()))).append(styles.group());
			position = styles.end();
		}
		return result.append(translate.apply(source.substring(position))).toString();
	}
}
