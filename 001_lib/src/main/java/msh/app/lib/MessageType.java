/*
 * Message categories with display strings. fromString matches those strings case-insensitively, so
 * "replyorforward" gives REPLY_OR_FORWARD, and null or unknown text gives NEW.
 */
package msh.app.lib;

import java.util.Arrays;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum MessageType {
    NEW("New"),
    REPLY("Reply"),
    FORWARD("Forward"),
    REPLY_OR_FORWARD("ReplyOrForward"),
    ENCRYPTED("Encrypted"),
    SIGNED("Signed");

    private final String value;

    public static MessageType fromString(String value) {
        return Arrays.stream(MessageType.values())
            .filter(obj -> obj.value.equalsIgnoreCase(value))
            .findFirst()
            .orElse(NEW);
    }

    @Override
    public String toString() {
        return value;
    }
}
