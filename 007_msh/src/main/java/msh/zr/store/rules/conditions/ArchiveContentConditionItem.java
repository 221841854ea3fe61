/*
 * Holds the settings of an archive-content condition and hands them to
 * AttachArchiveContentReqDesc, which both renders the display label and serves as the request
 * descriptor. JSON enters through fromJson, which fills missing boolean and size fields, then
 * passes through the compact constructor, which fills null references and non-positive sizes. As a
 * result every instance carries non-null patterns, search pattern and match mode. The descriptor
 * is rebuilt from the record fields on every call to desc(), not cached.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.AttachArchiveContentReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public record ArchiveContentConditionItem(
        List<String> patterns,
        SearchPatternType searchPattern,
        AnyOrAllType matchMode,
        boolean detectByContent,
        boolean inspectNested,
        boolean unreadableAsMatch,
        long maxSize,
        SizeUnit maxSizeUnit
) implements PolicyRuleConditionData {

    /**
     * Runs for every creation path, fromJson included. List.copyOf detaches the record from the
     * caller's list and throws on null elements. A maxSize of 0 or -5 becomes 20.
     */
    public ArchiveContentConditionItem {
        patterns = Objects.isNull(patterns)
                ? List.of()
                : List.copyOf(patterns);
        searchPattern = Objects.isNull(searchPattern) ? SearchPatternType.WILDCARDS : searchPattern;
        matchMode = Objects.isNull(matchMode) ? AnyOrAllType.ANY : matchMode;
        maxSize = maxSize <= 0 ? 20L : maxSize;
        maxSizeUnit = Objects.isNull(maxSizeUnit)
                ? AttachArchiveContentReqDesc.DEFAULT_MAX_SIZE_UNIT
                : maxSizeUnit;
    }

    /**
     * Boxed parameters let Jackson tell an absent field from false or 0. Missing detectByContent
     * and unreadableAsMatch become false, missing inspectNested becomes true, and a missing
     * maxSize becomes 20; an explicit 0 also ends up as 20 via the constructor.
     */
    @JsonCreator
    public static ArchiveContentConditionItem fromJson(
            @JsonProperty("patterns") List<String> patterns,
            @JsonProperty("searchPattern") SearchPatternType searchPattern,
            @JsonProperty("matchMode") AnyOrAllType matchMode,
            @JsonProperty("detectByContent") Boolean detectByContent,
            @JsonProperty("inspectNested") Boolean inspectNested,
            @JsonProperty("unreadableAsMatch") Boolean unreadableAsMatch,
            @JsonProperty("maxSize") Long maxSize,
            @JsonProperty("maxSizeUnit") SizeUnit maxSizeUnit
    ) {
        return new ArchiveContentConditionItem(
                patterns,
                searchPattern,
                matchMode,
                Boolean.TRUE.equals(detectByContent),
                Objects.isNull(inspectNested) || inspectNested,
                Boolean.TRUE.equals(unreadableAsMatch),
                Objects.isNull(maxSize)
                        ? 20L
                        : maxSize,
                maxSizeUnit
        );
    }

    @Override
    public String getDisplayName() {
        // The summary can span lines; replacing each newline with ", " keeps the label on one
        // line, so "a\nb" becomes "a, b".
        return "Archive content: " + desc().summary().replace("\n", ", ");
    }

    @Override
    public IReqDesc toMilterDesc() {
        return desc();
    }

    private AttachArchiveContentReqDesc desc() {
        return new AttachArchiveContentReqDesc(
                patterns,
                searchPattern,
                matchMode,
                detectByContent,
                inspectNested,
                unreadableAsMatch,
                maxSize,
                maxSizeUnit
        );
    }

}
