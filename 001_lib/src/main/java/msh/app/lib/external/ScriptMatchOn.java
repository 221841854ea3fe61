package msh.app.lib.external;

import java.util.Arrays;

/**
 * What an external script condition matches on in the result of the script.<br>
 *
 * @see ScriptRunResult
 */
public enum ScriptMatchOn {

	EXIT_CODE("exit-code", "Exit code"),
	OUTPUT("output", "Output");

	private final String value;
	private final String displayName;

	ScriptMatchOn(String value, String displayName) {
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
	 * @return the corresponding part, defaults to the exit code
	 */
	public static ScriptMatchOn fromValue(String value) {
		// Matching ignores case. Null or an unknown value falls back to EXIT_CODE, so a condition
		// with a lost setting compares the exit code.
		return Arrays.stream(values())
								.filter(part -> part.value.equalsIgnoreCase(String.valueOf(value)))
								.findFirst()
								.orElse(EXIT_CODE);
	}

	@Override
	public String toString() {
		return displayName;
	}
}
