/*
 * Condition holding a comparison, a message count, an interval unit and an optional nested
 * recipient condition. It renders a label that appends the nested condition's label in brackets,
 * and builds a MessageCountBasedOnRecipientReqDesc that embeds the nested condition's own
 * descriptor.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.ComparisonType;
import msh.app.lib.req.desc.MessageCountBasedOnRecipientReqDesc;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.IntervalUnitType;

public record MessageCountBasedOnRecipientConditionItem(ComparisonType compareType, int messageCount, IntervalUnitType intervalUnit, MessageRecipientConditionItem recipient) implements PolicyRuleConditionData {

    /**
     * Missing compareType and intervalUnit default to GE and HOUR, and messageCount is stored as
     * given. A null recipient stays null, which drops the bracketed part from the label and passes
     * null to the descriptor.
     */
    @JsonCreator
    public MessageCountBasedOnRecipientConditionItem(
            @JsonProperty("compareType") ComparisonType compareType,
            @JsonProperty("messageCount") int messageCount,
            @JsonProperty("intervalUnit") IntervalUnitType intervalUnit,
            @JsonProperty("recipient") MessageRecipientConditionItem recipient
    ) {
        this.compareType = Objects.isNull(compareType) ? ComparisonType.GE : compareType;
        this.messageCount = messageCount;
        this.intervalUnit = Objects.isNull(intervalUnit) ? IntervalUnitType.HOUR : intervalUnit;
        this.recipient = recipient;
    }

    @Override
    public String getDisplayName() {
        String recipientPart = Objects.isNull(recipient) ? "" : " [" + recipient.getDisplayName() + "]";
        return "Message count based on recipient " + compareType.toStringFull() + " " + messageCount + " per " + intervalUnit + recipientPart;
    }

    @Override
    public IReqDesc toMilterDesc() {
        // The cast relies on the nested recipient condition producing a MessageRecipientReqDesc;
        // any other descriptor type would throw ClassCastException here.
        MessageRecipientReqDesc recipientDesc = Objects.isNull(recipient) ? null : (MessageRecipientReqDesc) recipient.toMilterDesc();
        return new MessageCountBasedOnRecipientReqDesc(compareType, messageCount, intervalUnit, recipientDesc);
    }

}
