package msh.app.lib;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

/**
 * Whether any one or all of several items must match.
 */
@RequiredArgsConstructor
public enum AnyOrAllType {
    ANY("any"),
    ALL("all");

    private final String value;

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Case-insensitive match on the text value; null or any other text gives the fallback.
     */
    public static AnyOrAllType fromString(String value, AnyOrAllType fallback) {
        return Arrays.stream(AnyOrAllType.values())
            .filter(obj -> obj.value.equalsIgnoreCase(value))
            .findFirst()
            .orElse(fallback);
    }
}
