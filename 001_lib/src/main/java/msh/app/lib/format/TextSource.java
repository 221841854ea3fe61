package msh.app.lib.format;

import java.util.Arrays;

/**
 * Where the plain text of an Html message comes from.
 */
public enum TextSource {

	/** The message's own text part, when it has one. */
	EXISTING_TEXT_PART("existing", "Existing text part"),
	
	/** Always generated from the Html. */
	REGENERATE("regenerate", "Regenerate from Html");

	private final String value;
	
	private final String displayName;

	TextSource(String value, String displayName) {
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
	 * Accepts the value or the constant name in any case. Null and unknown text fall back to EXISTING_TEXT_PART.
	 */
	public static TextSource fromValue(String value) {
		return Arrays.stream(values())
				.filter(item -> item.value.equalsIgnoreCase(String.valueOf(value)) || item.name().equalsIgnoreCase(String.valueOf(value)))
				.findFirst()
				.orElse(EXISTING_TEXT_PART);
	}

	/**
	 * Gives the display label, not the stored form; persist value() instead.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
