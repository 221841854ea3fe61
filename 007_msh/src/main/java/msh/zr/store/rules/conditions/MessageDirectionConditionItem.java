/*
 * Condition holding one message direction, shown through the enum's display name and passed to
 * MessageDirectionReqDesc.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.MessageDirection;
import msh.app.lib.req.desc.MessageDirectionReqDesc;
import msh.app.lib.req.iface.IReqDesc;

public record MessageDirectionConditionItem(MessageDirection messageDirection) implements PolicyRuleConditionData {

    /**
     * A missing messageDirection defaults to INCOMING, so getDisplayName never dereferences null;
     * toMilterDesc repeats the same fallback, which the constructor already makes unreachable.
     */
    @JsonCreator
    public MessageDirectionConditionItem(@JsonProperty("messageDirection") MessageDirection messageDirection) {
        this.messageDirection = Objects.isNull(messageDirection) ? MessageDirection.INCOMING : messageDirection;
    }

    @Override
    public String getDisplayName() {
        return "Message direction: " + messageDirection.getDisplayName();
    }

    @Override
    public IReqDesc toMilterDesc() {
        return new MessageDirectionReqDesc(Objects.isNull(messageDirection) ? MessageDirection.INCOMING : messageDirection);
    }

}
