package msh.app.lib;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

/**
 * Unit of a size limit; the text value is also the label shown to users.
 */
@RequiredArgsConstructor
public enum SizeUnit {
    KB("KB"),
    MB("MB"),
    GB("GB");

    private final String value;

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Case-insensitive match on the text value. Null and unknown text give KB.
     */
    public static SizeUnit fromString(String value) {
        return Arrays.stream(SizeUnit.values())
            .filter(obj -> obj.value.equalsIgnoreCase(value))
            .findFirst()
            .orElse(KB);
    }
}
