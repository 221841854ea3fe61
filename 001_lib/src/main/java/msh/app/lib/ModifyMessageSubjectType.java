package msh.app.lib;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum ModifyMessageSubjectType {

    PREPEND_TEXT("prepend-text"),
    APPEND_TEXT("append-text"),
    USE_THIS("use-this")
    ;

    private final String value;

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Matches the text value, such as "append-text", ignoring case; null or any other text returns
     * PREPEND_TEXT.
     */
    public static ModifyMessageSubjectType fromString(String value) {
        return Arrays.stream(values())
                .filter(type -> type.value.equalsIgnoreCase(value))
                .findFirst()
                .orElse(PREPEND_TEXT);
    }
}
