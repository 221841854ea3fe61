/*
 * Attachment-name condition holding a pattern string and its matching mode, shown as a quoted
 * label with the mode in brackets and passed unchanged to AttachNameReqDesc.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.req.desc.AttachNameReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public record AttachmentNameConditionItem(String name, SearchPatternType searchPattern) implements PolicyRuleConditionData {

    /**
     * Explicit canonical constructor used by Jackson. A missing name becomes the empty string and
     * a missing searchPattern becomes WILDCARDS, so getDisplayName can call toStringDisplayable
     * without a null check.
     */
    @JsonCreator
    public AttachmentNameConditionItem(
            @JsonProperty("name") String name,
            @JsonProperty("searchPattern") SearchPatternType searchPattern
    ) {
        this.name = Objects.isNull(name) ? "" : name;
        this.searchPattern = Objects.isNull(searchPattern) ? SearchPatternType.WILDCARDS : searchPattern;
    }

    @Override
    public String getDisplayName() {
        return "Attachment name: \"" + name + "\" [" + searchPattern.toStringDisplayable() + "]";
    }

    @Override
    public IReqDesc toMilterDesc() {
        return new AttachNameReqDesc(name, Objects.isNull(searchPattern) ? SearchPatternType.WILDCARDS : searchPattern);
    }

}
