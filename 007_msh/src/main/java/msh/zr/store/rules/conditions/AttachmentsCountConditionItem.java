/*
 * Attachment-count condition pairing a count with a comparison, shown as a short label and passed
 * to AttachCountReqDesc.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.ComparisonType;
import msh.app.lib.req.desc.AttachCountReqDesc;
import msh.app.lib.req.iface.IReqDesc;

public record AttachmentsCountConditionItem(int count, ComparisonType compareType) implements PolicyRuleConditionData {

    /**
     * Count is stored as given, with no range check. A missing compareType falls back to GE, which
     * getDisplayName relies on when it calls toStringFull.
     */
    @JsonCreator
    public AttachmentsCountConditionItem(
            @JsonProperty("count") int count,
            @JsonProperty("compareType") ComparisonType compareType
    ) {
        this.count = count;
        this.compareType = Objects.isNull(compareType) ? ComparisonType.GE : compareType;
    }

    @Override
    public String getDisplayName() {
        return "Attachments count " + compareType.toStringFull() + " " + count;
    }

    @Override
    public IReqDesc toMilterDesc() {
        return new AttachCountReqDesc(count, Objects.isNull(compareType) ? ComparisonType.GE : compareType);
    }

}
