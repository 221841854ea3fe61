package msh.app.lib.format;

import java.util.Arrays;

/**
 * Output structures an Html conversion can produce.
 */
public enum HtmlOutputStructure {

	/** Html part plus a plain-text alternative part (multipart/alternative). */
	HTML_AND_TEXT("html-and-text", "Html + Text (multipart/alternative)"),
	
	/** Html part only. */
	HTML_ONLY("html-only", "Html only");

	private final String value;
	
	private final String displayName;

	HtmlOutputStructure(String value, String displayName) {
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
	 * Accepts "html-only" or "HTML_ONLY" in any case. Null and unknown text fall back to
	 * HTML_AND_TEXT, the multipart form.
	 */
	public static HtmlOutputStructure fromValue(String value) {
		return Arrays.stream(values())
				.filter(item -> item.value.equalsIgnoreCase(String.valueOf(value)) || item.name().equalsIgnoreCase(String.valueOf(value)))
				.findFirst()
				.orElse(HTML_AND_TEXT);
	}

	/**
	 * Gives the display label, which differs from value(); persist value() instead.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
