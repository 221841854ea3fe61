package msh.app.lib.templates;

import org.apache.commons.lang3.EnumUtils;

/**
 * Stored by name(), so renaming a constant makes existing files silently fall back to
 * USE_ORIGINAL_SUBJECT.
 */
public enum AutoreplySubjectUseType {

    /**
     * If the original message subject is to be used in the autoresponder reply
     */
    USE_ORIGINAL_SUBJECT,

    /**
     * If the prepended original message subject is to be used in the autoresponder reply
     */
    USE_ORIGINAL_WITH_PREPEND,

    /**
     * If the given subject is to be used in the autoresponder reply
     */
    USE_THIS_SUBJECT;


    /**
     * Resolves the stored XML value (written from the enum {@code name()}), case-insensitively; an
     * absent or unknown value falls back to {@link #USE_ORIGINAL_SUBJECT}.
     *
     * @param value The stored enum name; may be null.
     * @return The matching type, or {@link #USE_ORIGINAL_SUBJECT} when {@code value} is null or unknown.
     */
    public static AutoreplySubjectUseType fromString(final String value) {
        // For example, "use_this_subject" gives USE_THIS_SUBJECT, while null or "reply" gives
        // USE_ORIGINAL_SUBJECT.
        return EnumUtils.getEnumIgnoreCase(AutoreplySubjectUseType.class, value, USE_ORIGINAL_SUBJECT);
    }
}
