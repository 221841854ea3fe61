/*
 * Describes a recipient-based rule condition that targets a plain address, a user, a group, a
 * group address or a domain, chosen by matchByType. Construction defaults the selector, search
 * pattern, participant list, any/all scope and alias flag. It keeps emailAddress and the three
 * match objects as given, so they may be null. getDisplayName reads only the fields for the chosen
 * kind and labels participants with participantLabel, which MessageRecipientsCountConditionItem
 * also uses. toMilterDesc passes every field to a MessageRecipientReqDesc whatever the kind.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.MatchByType;
import msh.app.lib.ParticipantType;
import msh.app.lib.req.desc.DomainMatch;
import msh.app.lib.req.desc.GroupMatch;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.UserMatch;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public record MessageRecipientConditionItem(
        MatchByType matchByType,
        String emailAddress,
        SearchPatternType searchPatternType,
        UserMatch userMatch,
        GroupMatch groupMatch,
        DomainMatch domainMatch,
        List<ParticipantType> participantTypes,
        AnyOrAllType anyOrAllType,
        Boolean matchAliases
) implements PolicyRuleConditionData {

    /**
     * This is the deserialization entry point. A missing matchAliases becomes TRUE, so
     * aliasesSuffix can unbox it without a null check.
     */
    @JsonCreator
    public MessageRecipientConditionItem(
            @JsonProperty("matchByType") MatchByType matchByType,
            @JsonProperty("emailAddress") String emailAddress,
            @JsonProperty("searchPatternType") SearchPatternType searchPatternType,
            @JsonProperty("userMatch") UserMatch userMatch,
            @JsonProperty("groupMatch") GroupMatch groupMatch,
            @JsonProperty("domainMatch") DomainMatch domainMatch,
            @JsonProperty("participantTypes") List<ParticipantType> participantTypes,
            @JsonProperty("anyOrAllType") AnyOrAllType anyOrAllType,
            @JsonProperty("matchAliases") Boolean matchAliases) {
        this.matchByType = Objects.isNull(matchByType) ? MatchByType.EMAIL : matchByType;
        this.emailAddress = emailAddress;
        this.searchPatternType = Objects.isNull(searchPatternType) ? SearchPatternType.EXACT : searchPatternType;
        this.userMatch = userMatch;
        this.groupMatch = groupMatch;
        this.domainMatch = domainMatch;
        // A null or empty list becomes [TO]. Otherwise List.copyOf stores an unmodifiable copy, so
        // the caller's later edits do not reach the record. A null element in the list throws
        // NullPointerException here.
        this.participantTypes = (Objects.isNull(participantTypes) || participantTypes.isEmpty())
                ? List.of(ParticipantType.TO)
                : List.copyOf(participantTypes);
        this.anyOrAllType = Objects.isNull(anyOrAllType) ? AnyOrAllType.ANY : anyOrAllType;
        this.matchAliases = Objects.isNull(matchAliases) ? Boolean.TRUE : matchAliases;
    }

    /**
     * This form is for callers with no alias preference. It delegates with TRUE, so alias matching
     * stays on.
     */
    public MessageRecipientConditionItem(
            MatchByType matchByType,
            String emailAddress,
            SearchPatternType searchPatternType,
            UserMatch userMatch,
            GroupMatch groupMatch,
            DomainMatch domainMatch,
            List<ParticipantType> participantTypes,
            AnyOrAllType anyOrAllType) {
        this(matchByType, emailAddress, searchPatternType, userMatch, groupMatch, domainMatch, participantTypes, anyOrAllType, Boolean.TRUE);
    }

    @Override
    public String getDisplayName() {
        var searchIn = formatParticipantTypes(participantTypes);
        // Any value other than ANY is shown as "all".
        var matchScope = anyOrAllType == AnyOrAllType.ANY ? "any" : "all";
        // Only EMAIL shows the search pattern, and only USER, GROUP and GROUP_ADDRESS add the
        // alias suffix. Null match objects or strings print as empty text. For example, EMAIL with
        // types [TO, CC] and ANY gives Message recipient (email):, then the address, then in
        // brackets the pattern text, To, Cc, any.
        return switch (matchByType) {
            case EMAIL -> "Message recipient (email): " + safe(emailAddress) + " [" + searchPatternType.toStringDisplayable() + ", " + searchIn + ", " + matchScope + "]";
            case USER -> "Message recipient (user): " + (Objects.nonNull(userMatch) ? safe(userMatch.displayName()) + " " + safe(userMatch.email()) : "") + " [" + searchIn + ", " + matchScope + aliasesSuffix() + "]";
            case GROUP -> "Message recipient (group): " + (Objects.nonNull(groupMatch) ? safe(groupMatch.name()) + " " + safe(groupMatch.email()) : "") + " [" + searchIn + ", " + matchScope + aliasesSuffix() + "]";
            case GROUP_ADDRESS -> "Message recipient (group address): " + (Objects.nonNull(groupMatch) ? safe(groupMatch.name()) + " " + safe(groupMatch.email()) : "") + " [" + searchIn + ", " + matchScope + aliasesSuffix() + "]";
            case DOMAIN -> "Message recipient (domain): " + (Objects.nonNull(domainMatch) ? safe(domainMatch.name()) : "") + " [" + searchIn + ", " + matchScope + "]";
        };
    }

    @Override
    public IReqDesc toMilterDesc() {
        // The participant fallback here matches the constructor's. Normally the stored
        // unmodifiable list is passed through as is.
        return new MessageRecipientReqDesc(
                Objects.isNull(matchByType) ? MatchByType.EMAIL : matchByType,
                emailAddress,
                Objects.isNull(searchPatternType) ? SearchPatternType.EXACT : searchPatternType,
                userMatch,
                groupMatch,
                domainMatch,
                (Objects.nonNull(participantTypes) && !participantTypes.isEmpty()) ? participantTypes : List.of(ParticipantType.TO),
                Objects.isNull(anyOrAllType) ? AnyOrAllType.ANY : anyOrAllType,
                matchAliases);
    }

    private String aliasesSuffix() {
        // Adds ", no aliases" inside the closing bracket, and only when the flag is FALSE.
        return matchAliases ? "" : ", no aliases";
    }

    public static String participantLabel(ParticipantType type) {
        return switch (type) {
            case TO -> "To";
            case CC -> "Cc";
            case BCC -> "Bcc";
            case FROM -> "From";
            case UNKNOWN -> "Unknown";
        };
    }

    /**
     * Joins labels with a comma and a space, so [TO, BCC] gives "To, Bcc". A null or empty list
     * gives an empty string.
     */
    private static String formatParticipantTypes(List<ParticipantType> types) {
        if (Objects.isNull(types) || types.isEmpty()) return "";
        return types.stream()
                .map(MessageRecipientConditionItem::participantLabel)
                .reduce((a, b) -> a + ", " + b)
                .orElse("");
    }

    private static String safe(String value) {
        return Objects.isNull(value) ? "" : value;
    }
}
