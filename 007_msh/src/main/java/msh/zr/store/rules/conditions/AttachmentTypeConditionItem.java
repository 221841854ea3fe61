/*
 * Attachment-type condition holding a type pattern and its matching mode, shown as a quoted label
 * with the mode in brackets and passed unchanged to AttachTypeReqDesc.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.req.desc.AttachTypeReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public record AttachmentTypeConditionItem(String type, SearchPatternType searchPattern) implements PolicyRuleConditionData {

    /**
     * Used by Jackson as the canonical constructor. A missing type becomes the empty string and a
     * missing searchPattern becomes WILDCARDS, so getDisplayName can call toStringDisplayable on
     * searchPattern safely.
     */
    @JsonCreator
    public AttachmentTypeConditionItem(
            @JsonProperty("type") String type,
            @JsonProperty("searchPattern") SearchPatternType searchPattern
    ) {
        this.type = Objects.isNull(type) ? "" : type;
        this.searchPattern = Objects.isNull(searchPattern) ? SearchPatternType.WILDCARDS : searchPattern;
    }

    @Override
    public String getDisplayName() {
        return "Attachment type: \"" + type + "\" [" + searchPattern.toStringDisplayable() + "]";
    }

    @Override
    public IReqDesc toMilterDesc() {
        return new AttachTypeReqDesc(type, Objects.isNull(searchPattern) ? SearchPatternType.WILDCARDS : searchPattern);
    }

}
