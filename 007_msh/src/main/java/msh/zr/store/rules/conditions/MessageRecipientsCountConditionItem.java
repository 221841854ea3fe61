/*
 * Holds a condition on how many recipients a message has in the chosen participant fields,
 * compared against count with a ComparisonType. The JSON constructor defaults the fields to [TO]
 * and the comparison to GE. getDisplayName takes its labels from
 * MessageRecipientConditionItem.participantLabel, and toMilterDesc hands the values to a
 * MessageRecipientsCountReqDesc.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import msh.app.lib.ComparisonType;
import msh.app.lib.ParticipantType;
import msh.app.lib.req.desc.MessageRecipientsCountReqDesc;
import msh.app.lib.req.iface.IReqDesc;

public record MessageRecipientsCountConditionItem(
        List<ParticipantType> participantTypes,
        ComparisonType compareType,
        int count
) implements PolicyRuleConditionData {

    @JsonCreator
    public MessageRecipientsCountConditionItem(
            @JsonProperty("participantTypes") List<ParticipantType> participantTypes,
            @JsonProperty("compareType") ComparisonType compareType,
            @JsonProperty("count") int count) {
        // Follows the same rule as the recipient condition: a null or empty list becomes [TO], and
        // anything else is stored as an unmodifiable copy.
        this.participantTypes = (Objects.isNull(participantTypes) || participantTypes.isEmpty())
                ? List.of(ParticipantType.TO)
                : List.copyOf(participantTypes);
        this.compareType = Objects.isNull(compareType) ? ComparisonType.GE : compareType;
        // count is stored unchecked. With Jackson's usual settings, a missing "count" property
        // arrives as 0.
        this.count = count;
    }

    @Override
    public String getDisplayName() {
        var fields = formatParticipantTypes(participantTypes);
        // For example, [TO, CC] with GE and 10 yields Message recipients count in To, Cc, then
        // GE's full text, then 10.
        return "Message recipients count in " + fields + " " + compareType.toStringFull() + " " + count;
    }

    @Override
    public IReqDesc toMilterDesc() {
        return new MessageRecipientsCountReqDesc(
                (Objects.nonNull(participantTypes) && !participantTypes.isEmpty()) ? participantTypes : List.of(ParticipantType.TO),
                Objects.isNull(compareType) ? ComparisonType.GE : compareType,
                count);
    }

    /**
     * Works the same way as the joiner in the recipient condition: comma-separated labels, or an
     * empty string for a null or empty list.
     */
    private static String formatParticipantTypes(List<ParticipantType> types) {
        if (Objects.isNull(types) || types.isEmpty()) return "";
        return types.stream()
                .map(MessageRecipientConditionItem::participantLabel)
                .reduce((a, b) -> a + ", " + b)
                .orElse("");
    }
}
