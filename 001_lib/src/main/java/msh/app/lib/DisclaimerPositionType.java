package msh.app.lib;

import org.apache.commons.lang3.EnumUtils;

/**
 * Where a disclaimer goes in the message body.
 */
public enum DisclaimerPositionType {
    TOP,
    BOTTOM;

    /**
     * Matches the constant name ignoring case; null or any other text gives BOTTOM.
     */
    public static DisclaimerPositionType fromString(String value) {
        return EnumUtils.getEnumIgnoreCase(DisclaimerPositionType.class, value, BOTTOM);
    }
}
