package msh.app.lib;

import lombok.RequiredArgsConstructor;

/**
 * Header fields the engine reads or writes; toString() is the field name as it stands in a
 * message.
 */
@RequiredArgsConstructor
public enum Header {

    TO("To"),
    CC("Cc"),
    BCC("Bcc"),
    FROM("From"),
    SUBJECT("Subject"),
    CONTENT_TYPE("Content-Type"),
    IN_REPLY_TO("In-Reply-To"),
    REFERENCES("References"),
    AUTO_SUBMITTED("Auto-Submitted"),
    REPLY_TO("Reply-To"),
    RETURN_PATH("Return-Path"),
    /**
     * Stamps every processed message with its processing id.
     */
    X_MSH_ID("X-MSH-ID"),
    /**
     * Marks the messages the milter generates itself, so that they are not processed again.
     */
    X_MSH_TYPE("X-MSH-Type")
    ;

    private final String name;

    @Override
    public String toString() {
        return this.name;
    }
}
