/*
 * Condition holding a comparison, a message count, an interval unit and an optional nested sender
 * condition. It renders a label that appends the nested condition's label in brackets, and builds
 * a MessageCountBasedOnSenderReqDesc that embeds the nested condition's own descriptor.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.ComparisonType;
import msh.app.lib.req.desc.MessageCountBasedOnSenderReqDesc;
import msh.app.lib.req.desc.MessageSenderReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.IntervalUnitType;

public record MessageCountBasedOnSenderConditionItem(ComparisonType compareType, int messageCount, IntervalUnitType intervalUnit, MessageSenderConditionItem sender) implements PolicyRuleConditionData {

    /**
     * Missing compareType and intervalUnit default to GE and HOUR, and messageCount is kept
     * without range checks. A null sender is allowed; it removes the bracketed suffix from the
     * label and yields a null nested descriptor.
     */
    @JsonCreator
    public MessageCountBasedOnSenderConditionItem(
            @JsonProperty("compareType") ComparisonType compareType,
            @JsonProperty("messageCount") int messageCount,
            @JsonProperty("intervalUnit") IntervalUnitType intervalUnit,
            @JsonProperty("sender") MessageSenderConditionItem sender
    ) {
        this.compareType = Objects.isNull(compareType) ? ComparisonType.GE : compareType;
        this.messageCount = messageCount;
        this.intervalUnit = Objects.isNull(intervalUnit) ? IntervalUnitType.HOUR : intervalUnit;
        this.sender = sender;
    }

    @Override
    public String getDisplayName() {
        String senderPart = Objects.isNull(sender) ? "" : " [" + sender.getDisplayName() + "]";
        return "Message count based on sender " + compareType.toStringFull() + " " + messageCount + " per " + intervalUnit + senderPart;
    }

    @Override
    public IReqDesc toMilterDesc() {
        // The cast assumes the nested sender condition produces a MessageSenderReqDesc; a
        // different descriptor type would throw ClassCastException.
        MessageSenderReqDesc senderDesc = Objects.isNull(sender) ? null : (MessageSenderReqDesc) sender.toMilterDesc();
        return new MessageCountBasedOnSenderReqDesc(compareType, messageCount, intervalUnit, senderDesc);
    }

}
