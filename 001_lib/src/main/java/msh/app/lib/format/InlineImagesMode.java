package msh.app.lib.format;

import java.util.Arrays;

/**
 * What to do with inline images after the plain-text alternative is derived.
 */
public enum InlineImagesMode {

	/** Keep the inline images as attachments. */
	ATTACH("attach", "Keep as attachments"),

	/** Remove the inline images. */
	REMOVE("remove", "Remove");

	private final String value;

	private final String displayName;

	InlineImagesMode(String value, String displayName) {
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
	 * Accepts "attach" or "ATTACH" in any case. Null and unknown text fall back to ATTACH, which
	 * keeps the images.
	 */
	public static InlineImagesMode fromValue(String value) {
		return Arrays.stream(values())
				.filter(item -> item.value.equalsIgnoreCase(String.valueOf(value)) || item.name().equalsIgnoreCase(String.valueOf(value)))
				.findFirst()
				.orElse(ATTACH);
	}

	/**
	 * Gives the display label, not the stored value; persist value() instead.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
