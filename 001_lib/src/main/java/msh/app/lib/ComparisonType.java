package msh.app.lib;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

/**
 * How a measured value is compared with the value of a condition. The declaration order is the
 * order of the choice lists.
 */
@RequiredArgsConstructor
public enum ComparisonType {
    GT("gt", "greater than"),
    GE("ge", "greater than or equal to"),
    LT("lt", "less than"),
    LE("le", "less than or equal to"),
    EQ("eq", "equal to"),
    NE("ne", "not equal to");

    private final String value;

    private final String fullText;

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * The text shown to users, for example "greater than or equal to".
     */
    public String toStringFull() {
        return this.fullText;
    }

    /**
     * Case-insensitive match on the text value. Null and unknown text give EQ.
     */
    public static ComparisonType fromString(String value) {
        return Arrays.stream(ComparisonType.values())
            .filter(obj -> obj.value.equalsIgnoreCase(value))
            .findFirst()
            .orElse(EQ);
    }
}
