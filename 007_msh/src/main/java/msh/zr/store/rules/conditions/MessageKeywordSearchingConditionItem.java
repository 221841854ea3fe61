/*
 * Holds a keyword-search rule condition: a pattern, where to look and how to match it. The JSON
 * constructor defaults missing fields to an empty pattern, BODY and EXACT. getDisplayName builds
 * its sentence through searchInLabel, and toMilterDesc hands the same values to a
 * MessageKeywordSearchingReqDesc.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.SearchKeywordsInType;
import msh.app.lib.req.desc.MessageKeywordSearchingReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public record MessageKeywordSearchingConditionItem(
        String pattern,
        SearchKeywordsInType searchKeywordsIn,
        SearchPatternType searchPatternType
) implements PolicyRuleConditionData {

    @JsonCreator
    public MessageKeywordSearchingConditionItem(
            @JsonProperty("pattern") String pattern,
            @JsonProperty("searchKeywordsIn") SearchKeywordsInType searchKeywordsIn,
            @JsonProperty("searchPatternType") SearchPatternType searchPatternType) {
        this.pattern = Objects.isNull(pattern) ? "" : pattern;
        this.searchKeywordsIn = Objects.isNull(searchKeywordsIn) ? SearchKeywordsInType.BODY : searchKeywordsIn;
        this.searchPatternType = Objects.isNull(searchPatternType) ? SearchPatternType.EXACT : searchPatternType;
    }

    @Override
    public String getDisplayName() {
        // For example, pattern invoice with SUBJECT_BODY reads Message subject or body contains
        // "invoice", followed by the bracketed pattern text.
        return "Message " + searchInLabel(searchKeywordsIn) + " contains \"" + pattern + "\" [" + searchPatternType.toStringDisplayable() + "]";
    }

    @Override
    public IReqDesc toMilterDesc() {
        // The descriptor takes the pattern type first and the search location last, which differs
        // from the record's component order.
        return new MessageKeywordSearchingReqDesc(
                Objects.isNull(searchPatternType) ? SearchPatternType.EXACT : searchPatternType,
                pattern,
                Objects.isNull(searchKeywordsIn) ? SearchKeywordsInType.BODY : searchKeywordsIn);
    }

    /**
     * A null argument throws NullPointerException. The stored field is never null after
     * construction, so calls from getDisplayName do not hit this.
     */
    public static String searchInLabel(SearchKeywordsInType type) {
        return switch (type) {
            case SUBJECT -> "subject";
            case BODY -> "body";
            case SUBJECT_BODY -> "subject or body";
        };
    }
}
