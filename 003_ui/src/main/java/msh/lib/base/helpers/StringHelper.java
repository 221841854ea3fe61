package msh.lib.base.helpers;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.helpers.MessageFormatter;

/**
 * String helpers
 *
 */
public final class StringHelper {

	private StringHelper() {}

	/**
	 * Compares two strings ignoring case; two nulls are equal
	 */
	public static boolean equalsIgnoreCase(final String a, final String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	/**
	 * The empty string
	 */
	public static String empty() {
		return "";
	}

	public static boolean isNullOrEmpty(final String value) {
		return StringUtils.isEmpty(value);
	}

	/**
	 * Puts the arguments in place of the "{}" placeholders, in order
	 *
	 * @param pattern - text with "{}" placeholders, e.g. "Found {} attachments."
	 * @param args    - the values
	 * @return the formatted text
	 */
	public static String format(final String pattern, final Object... args) {
		return MessageFormatter.arrayFormat(pattern, args).getMessage();
	}
}
