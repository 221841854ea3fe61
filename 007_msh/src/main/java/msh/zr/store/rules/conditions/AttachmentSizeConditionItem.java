/*
 * Attachment-size condition made of a scope (any or all attachments), a size with its unit and a
 * comparison. It is shown as a readable phrase and copied into an AttachSizeReqDesc, with the same
 * defaults applied on both paths.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.AttachSizeReqDesc;
import msh.app.lib.req.iface.IReqDesc;

public record AttachmentSizeConditionItem(AnyOrAllType anyOrAllType, long size, SizeUnit sizeUnit, ComparisonType compareType) implements PolicyRuleConditionData {

    /**
     * Missing scope, unit and comparison default to ANY, KB and GE. Size is a primitive and is
     * stored as given, with no check for zero or negative values.
     */
    @JsonCreator
    public AttachmentSizeConditionItem(
            @JsonProperty("anyOrAllType") AnyOrAllType anyOrAllType,
            @JsonProperty("size") long size,
            @JsonProperty("sizeUnit") SizeUnit sizeUnit,
            @JsonProperty("compareType") ComparisonType compareType
    ) {
        this.anyOrAllType = Objects.isNull(anyOrAllType) ? AnyOrAllType.ANY : anyOrAllType;
        this.size = size;
        this.sizeUnit = Objects.isNull(sizeUnit) ? SizeUnit.KB : sizeUnit;
        this.compareType = Objects.isNull(compareType) ? ComparisonType.GE : compareType;
    }

    @Override
    public String getDisplayName() {
        // Any scope other than ALL, including ANY, is labelled "any".
        String scope = anyOrAllType == AnyOrAllType.ALL ? "all" : "any";
        return "Attachment size: " + scope + " attachment(s) " + compareType.toStringFull() + " " + size + " " + sizeUnit.toString();
    }

    @Override
    public IReqDesc toMilterDesc() {
        // The null fallbacks repeat the constructor's defaults; since the constructor already
        // filled them, the fields passed here are never null.
        return new AttachSizeReqDesc(
                Objects.isNull(anyOrAllType) ? AnyOrAllType.ANY : anyOrAllType,
                size,
                Objects.isNull(sizeUnit) ? SizeUnit.KB : sizeUnit,
                Objects.isNull(compareType) ? ComparisonType.GE : compareType
        );
    }

}
