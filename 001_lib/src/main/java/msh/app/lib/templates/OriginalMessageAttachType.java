package msh.app.lib.templates;

import org.apache.commons.lang3.EnumUtils;

/**
 * Stored by name(), so renaming a constant makes existing files fall back to
 * DO_NOT_ATTACH_ORIGINAL.
 */
public enum OriginalMessageAttachType {

    /**
     * If an original message is not to be attached
     */
    DO_NOT_ATTACH_ORIGINAL,

    /**
     * If an original message is to be attached under an autoreply text
     */
    ATTACH_ORIGINAL_UNDER_REPLY,

    /**
     * If an original message is to be attached as an attachment of the autoreply
     */
    ATTACH_ORIGINAL_AS_ATTACHMENT;


    /**
     * Resolves the stored XML value (written from the enum {@code name()}), case-insensitively; an
     * absent or unknown value falls back to {@link #DO_NOT_ATTACH_ORIGINAL}.
     *
     * @param value The stored enum name; may be null.
     * @return The matching type, or {@link #DO_NOT_ATTACH_ORIGINAL} when {@code value} is null or unknown.
     */
    public static OriginalMessageAttachType fromString(final String value) {
        // For example, "attach_original_as_attachment" gives ATTACH_ORIGINAL_AS_ATTACHMENT, while
        // null or unknown text means nothing is attached.
        return EnumUtils.getEnumIgnoreCase(OriginalMessageAttachType.class, value, DO_NOT_ATTACH_ORIGINAL);
    }
}
