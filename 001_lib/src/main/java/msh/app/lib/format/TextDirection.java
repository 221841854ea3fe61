package msh.app.lib.format;

import java.util.Arrays;

/**
 * Text direction of the generated Html; the value is the Html dir attribute.
 */
public enum TextDirection {

	/** Left to right. */
	LTR("ltr", "Left to right"),
	
	/** Right to left. */
	RTL("rtl", "Right to left");

	private final String value;
	
	private final String displayName;

	TextDirection(String value, String displayName) {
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
	 * Accepts the value or the constant name in any case. Null and unknown text fall back to LTR.
	 */
	public static TextDirection fromValue(String value) {
		return Arrays.stream(values())
				.filter(item -> item.value.equalsIgnoreCase(String.valueOf(value)) || item.name().equalsIgnoreCase(String.valueOf(value)))
				.findFirst()
				.orElse(LTR);
	}

	/**
	 * Gives the display label, not the stored form; persist value() instead.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
