package msh.app.lib.format;

import java.util.Arrays;

/**
 * How inline images in Html are rendered into the generated plain text.
 */
public enum ImagesMode {

	/** Use the image alt text, as [image: alt text]. */
	ALT_TEXT("alt", "[image: alt text]"),
	
	/** Remove images entirely. */
	REMOVE("remove", "Remove");

	private final String value;
	
	private final String displayName;

	ImagesMode(String value, String displayName) {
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
	 * Accepts "alt" or "ALT_TEXT" in any case. Null and unknown text fall back to ALT_TEXT.
	 */
	public static ImagesMode fromValue(String value) {
		return Arrays.stream(values())
				.filter(item -> item.value.equalsIgnoreCase(String.valueOf(value)) || item.name().equalsIgnoreCase(String.valueOf(value)))
				.findFirst()
				.orElse(ALT_TEXT);
	}

	/**
	 * Gives the display label, such as "[image: alt text]", not the stored value; persist value()
	 * instead.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
