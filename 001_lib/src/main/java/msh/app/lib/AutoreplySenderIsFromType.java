/*
 * Lists where an autoreply's sender comes from, each option paired with a short text value that
 * toString returns.
 */
package msh.app.lib;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.EnumUtils;

@RequiredArgsConstructor
public enum AutoreplySenderIsFromType {

    SENDER_IS_MESSAGE_RECIPIENT("recipient"),
    SENDER_IS_FIXED("fixed")
    ;

    private final String value;

    @Override
    public String toString() {
        return this.value;
    }

    public static AutoreplySenderIsFromType fromString(String value) {
        // Matches constant names ignoring case; null or unmatched text yields
        // SENDER_IS_MESSAGE_RECIPIENT.
        return EnumUtils.getEnumIgnoreCase(AutoreplySenderIsFromType.class, value, SENDER_IS_MESSAGE_RECIPIENT);
    }
}
