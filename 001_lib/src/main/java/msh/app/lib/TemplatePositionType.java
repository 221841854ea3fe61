package msh.app.lib;

import org.apache.commons.lang3.EnumUtils;

/**
 * How a signature is placed: before the quoted history found by the separator expressions, or in
 * place of a fixed marker text.
 */
public enum TemplatePositionType {
    REGEX,
    FIXED;

    /**
     * Matches the constant name ignoring case; null or any other text gives the fallback.
     */
    public static TemplatePositionType fromString(String value, TemplatePositionType fallback) {
        return EnumUtils.getEnumIgnoreCase(TemplatePositionType.class, value, fallback);
    }
}
