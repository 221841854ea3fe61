/*
 * Holds one message-header rule condition, built from JSON through the annotated constructor. That
 * constructor replaces every missing field with a default, so the later methods never see null.
 * getDisplayName turns the stored fields into a readable sentence, and toMilterDesc packs the same
 * fields into a MessageHeaderReqDesc. typeLabel gives a short label for a bare
 * HeaderConditionType.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.HeaderConditionType;
import msh.app.lib.req.desc.MessageHeaderReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public record MessageHeaderConditionItem(
        String name,
        String value,
        HeaderConditionType type,
        SearchPatternType searchPattern
) implements PolicyRuleConditionData {

    /**
     * A JSON object with only "name" yields an empty value, type present and pattern EXACT. As a
     * result, the switch in getDisplayName and the calls on searchPattern cannot meet null.
     */
    @JsonCreator
    public MessageHeaderConditionItem(
            @JsonProperty("name") String name,
            @JsonProperty("value") String value,
            @JsonProperty("type") HeaderConditionType type,
            @JsonProperty("searchPattern") SearchPatternType searchPattern) {
        this.name = Objects.isNull(name) ? "" : name;
        this.value = Objects.isNull(value) ? "" : value;
        this.type = Objects.isNull(type) ? HeaderConditionType.present : type;
        this.searchPattern = Objects.isNull(searchPattern) ? SearchPatternType.EXACT : searchPattern;
    }

    @Override
    public String getDisplayName() {
        // The present and notPresent cases leave value out. Name and value are inserted unescaped,
        // so quotes inside them appear as typed. For example, name X-Spam, type withValue and
        // value yes give Message header: "X-Spam" with value "yes", followed by the bracketed
        // pattern text.
        return switch (type) {
            case present -> "Message header: \"" + name + "\" present [" + searchPattern.toStringDisplayable() + "]";
            case notPresent -> "Message header: \"" + name + "\" not present [" + searchPattern.toStringDisplayable() + "]";
            case withValue -> "Message header: \"" + name + "\" with value \"" + value + "\" [" + searchPattern.toStringDisplayable() + "]";
            case withoutValue -> "Message header: \"" + name + "\" without value \"" + value + "\" [" + searchPattern.toStringDisplayable() + "]";
        };
    }

    @Override
    public IReqDesc toMilterDesc() {
        // The arguments go in descriptor order (type, pattern, name, value), not in record order.
        // The fallbacks match the constructor's defaults.
        return new MessageHeaderReqDesc(
                Objects.isNull(type) ? HeaderConditionType.present : type,
                Objects.isNull(searchPattern) ? SearchPatternType.EXACT : searchPattern,
                name,
                value);
    }

    /**
     * Like the switch above, this throws NullPointerException for a null type. It needs a case for
     * every HeaderConditionType constant to compile.
     */
    public static String typeLabel(HeaderConditionType type) {
        return switch (type) {
            case present -> "Header is present";
            case notPresent -> "Header is not present";
            case withValue -> "Header has value";
            case withoutValue -> "Header does not have value";
        };
    }
}
