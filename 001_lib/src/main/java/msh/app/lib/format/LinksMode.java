package msh.app.lib.format;

import java.util.Arrays;

/**
 * How links in a message's Html are rendered into the generated plain text.
 */
public enum LinksMode {

	/** "Text (url)" - the link text followed by its url. */
	INLINE("inline", "Text (url)"),
	
	/** Numbered footnotes. */
	FOOTNOTES("footnotes", "Numbered footnotes"),
	
	/** Only the link text. */
	TEXT_ONLY("text", "Text only");

	private final String value;
	
	private final String displayName;

	LinksMode(String value, String displayName) {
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
	 * TEXT_ONLY is stored as "text", so both "text" and "text_only" resolve to it. Null and
	 * unknown text fall back to INLINE.
	 */
	public static LinksMode fromValue(String value) {
		return Arrays.stream(values())
				.filter(item -> item.value.equalsIgnoreCase(String.valueOf(value)) || item.name().equalsIgnoreCase(String.valueOf(value)))
				.findFirst()
				.orElse(INLINE);
	}

	/**
	 * Gives the display label, such as "Text (url)", not the stored value; persist value()
	 * instead.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
