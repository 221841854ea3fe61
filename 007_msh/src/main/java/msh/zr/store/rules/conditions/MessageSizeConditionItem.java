/*
 * Holds a condition comparing message size with a value in a unit. The JSON constructor defaults
 * the unit to KB and the comparison to GE. getDisplayName builds a sentence from these fields, and
 * toMilterDesc passes them to a MessageSizeReqDesc.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.MessageSizeReqDesc;
import msh.app.lib.req.iface.IReqDesc;

public record MessageSizeConditionItem(
        long value,
        SizeUnit sizeUnit,
        ComparisonType compareType
) implements PolicyRuleConditionData {

    @JsonCreator
    public MessageSizeConditionItem(
            @JsonProperty("value") long value,
            @JsonProperty("sizeUnit") SizeUnit sizeUnit,
            @JsonProperty("compareType") ComparisonType compareType) {
        // value is kept unchecked, so zero and negative numbers pass through. With Jackson's usual
        // settings, a missing "value" arrives as 0.
        this.value = value;
        this.sizeUnit = Objects.isNull(sizeUnit) ? SizeUnit.KB : sizeUnit;
        this.compareType = Objects.isNull(compareType) ? ComparisonType.GE : compareType;
    }

    @Override
    public String getDisplayName() {
        // The unit prints through its toString and the comparison through toStringFull, so the
        // wording depends on those enums.
        return "Message size " + compareType.toStringFull() + " " + value + " " + sizeUnit.toString();
    }

    @Override
    public IReqDesc toMilterDesc() {
        return new MessageSizeReqDesc(
                value,
                Objects.isNull(sizeUnit) ? SizeUnit.KB : sizeUnit,
                Objects.isNull(compareType) ? ComparisonType.GE : compareType);
    }
}
