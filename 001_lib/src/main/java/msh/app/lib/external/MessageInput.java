package msh.app.lib.external;

import java.util.Arrays;

/**
 * How the message is given to an external script.<br>
 * The environment variables of the message are always available, the message can also be passed to the script.
 *
 */
public enum MessageInput {

	NONE("none", "Not passed"),
	FILE("file", "As a file (MSH_MESSAGE_FILE)"),
	STDIN("stdin", "On standard input");

	private final String value;
	private final String displayName;

	MessageInput(String value, String displayName) {
		this.value = value;
		this.displayName = displayName;
	}

	/** @return the stored value */
	public String value() {
		return value;
	}

	/** @return the displayed name */
	public String displayName() {
		return displayName;
	}

	/**
	 * @param value a stored value
	 * @return the corresponding part, defaults to not passing the message at all
	 */
	public static MessageInput fromValue(String value) {
		// Matching ignores case. Null becomes "null" through String.valueOf and, like any unknown
		// value, falls back to NONE.
		return Arrays.stream(values())
								.filter(input -> input.value.equalsIgnoreCase(String.valueOf(value)))
								.findFirst()
								.orElse(NONE);
	}

	/**
	 * toString returns the display name, so persist value(), not toString() or name().
	 */
	@Override
	public String toString() {
		return displayName;
	}
}
