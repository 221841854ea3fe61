package msh.app.lib.templates;

import org.apache.commons.lang3.EnumUtils;

/**
 * Content format type of a message
 */
public enum ContentFormatType {

    /**
     * If a message content is in a "HTML" format.
     */
    HTML,

    /**
     * If a message content is in a "Text" format (plain).
     */
    TEXT;


    /**
     * Resolves the stored XML value (written from the enum {@code name()}), case-insensitively; an
     * absent or unknown value falls back to {@link #HTML}.
     *
     * @param value The stored enum name; may be null.
     * @return The matching type, or {@link #HTML} when {@code value} is null or unknown.
     */
    public static ContentFormatType fromString(final String value) {
        // For example, "text" gives TEXT, while null, or a renamed constant's old name, gives
        // HTML.
        return EnumUtils.getEnumIgnoreCase(ContentFormatType.class, value, HTML);
    }
}
