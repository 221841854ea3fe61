package msh.lib.base.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import msh.lib.base.SearchPatternType;

/**
 * Matches texts against patterns of a SearchPatternType
 *
 */
public final class RegexHelper {

	private RegexHelper() {}

	/**
	 * Whether the whole value matches the pattern, ignoring case: EXACT compares the texts, WILDCARDS and REGEX
	 * must cover the whole value, e.g. "*.pdf" matches "Report.PDF"
	 *
	 * @throws java.util.regex.PatternSyntaxException when a REGEX pattern is not valid
	 */
	public static boolean matchWithStartEnd(final SearchPatternType type, final String value, final String pattern) {
		if (type == SearchPatternType.EXACT) {
			return value.equalsIgnoreCase(pattern);
		}
		return matcher(type, value, pattern, true).matches();
	}

	/**
	 * Whether the text contains the pattern, case sensitive: EXACT looks for the pattern as it is, WILDCARDS and
	 * REGEX for a part of the text that matches it
	 *
	 * @throws java.util.regex.PatternSyntaxException when a REGEX pattern is not valid
	 */
	public static boolean match(final SearchPatternType type, final String text, final String pattern) {
		return match(type, text, pattern, false);
	}

	/**
	 * Whether the text contains the pattern, as {@link #match(SearchPatternType, String, String)}
	 *
	 * @param ignoreCase - true to ignore case
	 */
	public static boolean match(final SearchPatternType type, final String text, final String pattern,
			final boolean ignoreCase) {
		if (type == SearchPatternType.EXACT && !ignoreCase) {
			return text.contains(pattern);
		}
		return matcher(type, text, pattern, ignoreCase).find();
	}

	/**
	 * Position of the first part of the text that matches a regular expression
	 *
	 * @return the index, or -1 when no part matches
	 */
	public static int search(final String text, final String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.start() : -1;
	}

	private static Matcher matcher(final SearchPatternType type, final String text, final String pattern,
			final boolean ignoreCase) {
		String regex = switch (type) {
			case EXACT -> Pattern.quote(pattern);
			case REGEX -> pattern;
			case WILDCARDS -> "(?s)" + wildcardsToRegex(pattern);
		};
		int flags = ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
		return Pattern.compile(regex, flags).matcher(text);
	}

	private static String wildcardsToRegex(final String pattern) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*' || c == '?') {
				if (!literal.isEmpty()) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (!literal.isEmpty()) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return regex.toString();
	}
}
