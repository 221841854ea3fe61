package msh.app.lib.format;

import java.util.Arrays;

/**
 * Paragraph alignment of the generated Html; the value is the CSS text-align keyword.
 */
public enum TextAlignment {

	/** Aligned to the left. */
	LEFT("left", "Left"),
	
	/** Centered. */
	CENTER("center", "Center"),
	
	/** Aligned to the right. */
	RIGHT("right", "Right"),
	
	/** Justified. */
	JUSTIFY("justify", "Justify");

	private final String value;
	
	private final String displayName;

	TextAlignment(String value, String displayName) {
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
	 * Accepts the value or the constant name in any case. Null and unknown text fall back to LEFT.
	 */
	public static TextAlignment fromValue(String value) {
		return Arrays.stream(values())
				.filter(item -> item.value.equalsIgnoreCase(String.valueOf(value)) || item.name().equalsIgnoreCase(String.valueOf(value)))
				.findFirst()
				.orElse(LEFT);
	}

	/**
	 * Gives the display label, not the stored form; persist value() instead.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
