/*
 * Holds a condition on the kind of message, defaulting to NEW when JSON omits it. getDisplayName
 * uses label for readable text, and toMilterDesc wraps the type in a MessageTypeReqDesc.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.MessageType;
import msh.app.lib.req.desc.MessageTypeReqDesc;
import msh.app.lib.req.iface.IReqDesc;

public record MessageTypeConditionItem(MessageType messageType) implements PolicyRuleConditionData {

    @JsonCreator
    public MessageTypeConditionItem(@JsonProperty("messageType") MessageType messageType) {
        this.messageType = Objects.isNull(messageType) ? MessageType.NEW : messageType;
    }

    @Override
    public String getDisplayName() {
        return "Message type: " + label(messageType);
    }

    @Override
    public IReqDesc toMilterDesc() {
        return new MessageTypeReqDesc(Objects.isNull(messageType) ? MessageType.NEW : messageType);
    }

    /**
     * Maps each MessageType constant to a label, for example REPLY_OR_FORWARD to "Reply or
     * Forward". A null argument throws NullPointerException, and any new constant needs a case
     * here before the code compiles.
     */
    public static String label(MessageType type) {
        return switch (type) {
            case NEW -> "New";
            case REPLY -> "Reply";
            case FORWARD -> "Forward";
            case REPLY_OR_FORWARD -> "Reply or Forward";
            case ENCRYPTED -> "Encrypted";
            case SIGNED -> "Signed";
        };
    }
}
