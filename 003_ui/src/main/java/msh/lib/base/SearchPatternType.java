package msh.lib.base;

/**
 * How a pattern is matched against a text: as the text itself, as a regular expression, or with the wildcards
 * '*' (any characters) and '?' (one character)
 *
 */
public enum SearchPatternType {
	EXACT("Exact match"),
	REGEX("Regular expression"),
	WILDCARDS("Wildcards");

	private final String displayable;

	SearchPatternType(final String displayable) {
		this.displayable = displayable;
	}

	/**
	 * Parses the form written by toString(), ignoring case
	 *
	 * @param value - the name of the type
	 * @return the type, or EXACT when the value names none
	 */
	public static SearchPatternType fromString(final String value) {
		for (SearchPatternType type : values()) {
			if (type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return EXACT;
	}

	/**
	 * Name of the type to show to a user
	 *
	 * @return e.g. "Regular expression"
	 */
	public String toStringDisplayable() {
		return displayable;
	}
}
