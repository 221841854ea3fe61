/*
 * Lists the two autoreply send modes, each paired with a lowercase text value that toString
 * returns.
 */
package msh.app.lib;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.EnumUtils;

@RequiredArgsConstructor
public enum AutoreplySendSeveralType {

    SEND_SEVERAL("send-several"),
    SEND_ONE("send-one")
    ;

    private final String value;

    @Override
    public String toString() {
        return this.value;
    }

    public static AutoreplySendSeveralType fromString(String value) {
        // Matches constant names such as SEND_ONE, ignoring case; null or unmatched text yields
        // SEND_SEVERAL.
        return EnumUtils.getEnumIgnoreCase(AutoreplySendSeveralType.class, value, SEND_SEVERAL);
    }
}
