package msh.app.lib.format;

import java.util.Arrays;

/**
 * Units that can be used for font size in HTML messages.
 */
public enum FontSizeUnit {

	/** Points (pt) */
	PT("pt", "pt"),
	
	/** Pixels (px) */
	PX("px", "px");

	private final String value;
	
	private final String displayName;

	FontSizeUnit(String value, String displayName) {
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
	 * Accepts the value or the constant name in any case. Null and unknown text fall back to PT.
	 */
	public static FontSizeUnit fromValue(String value) {
		return Arrays.stream(values())
				.filter(item -> item.value.equalsIgnoreCase(String.valueOf(value)) || item.name().equalsIgnoreCase(String.valueOf(value)))
				.findFirst()
				.orElse(PT);
	}

	/**
	 * Gives the display label, not the stored form; persist value() instead.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
