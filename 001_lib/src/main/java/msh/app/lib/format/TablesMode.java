package msh.app.lib.format;

import java.util.Arrays;

/**
 * How Html tables are rendered into the generated plain text.
 */
public enum TablesMode {

	/** Cells of a row separated by " | ". */
	PIPE("pipe", "Cells separated by |"),
	
	/** Each cell on a line of its own. */
	LINES("lines", "One cell per line");

	private final String value;
	
	private final String displayName;

	TablesMode(String value, String displayName) {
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
	 * Accepts the value or the constant name in any case. Null and unknown text fall back to PIPE.
	 */
	public static TablesMode fromValue(String value) {
		return Arrays.stream(values())
				.filter(item -> item.value.equalsIgnoreCase(String.valueOf(value)) || item.name().equalsIgnoreCase(String.valueOf(value)))
				.findFirst()
				.orElse(PIPE);
	}

	/**
	 * Gives the display label, not the stored form; persist value() instead.
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
