/*
 * Names the two directions a message body can be converted, each with a configuration value and a
 * display label; fromValue maps a stored string back to a constant.
 */
package msh.app.lib.format;

import java.util.Arrays;

public enum MessageFormatConvertType {

	/** Text body to Html body. */
	TEXT_TO_HTML("text-to-html", "Text to Html"),
	
	/** Html body to text body. */
	HTML_TO_TEXT("html-to-text", "Html to text");

	private final String value;
	
	private final String displayName;

	MessageFormatConvertType(String value, String displayName) {
		this.value = value;
		this.displayName = displayName;
	}

	public String value() {
		return value;
	}
	
	public String displayName() {
		return displayName;
	}

	/**
	 * Matches either the value or the constant name, ignoring case, so "html-to-text" and
	 * "HTML_TO_TEXT" both give HTML_TO_TEXT; null or unknown input falls back to TEXT_TO_HTML
	 * instead of failing.
	 */
	public static MessageFormatConvertType fromValue(String value) {
		return Arrays.stream(values())
				.filter(item -> item.value.equalsIgnoreCase(String.valueOf(value)) || item.name().equalsIgnoreCase(String.valueOf(value)))
				.findFirst()
				.orElse(TEXT_TO_HTML);
	}

	/**
	 * String concatenation and printing show the label, such as "Html to text", not the constant
	 * name.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
