/*
 * Describes a sender-based rule condition that matches by plain address, user, group, group
 * address or domain, picked by matchByType. Construction defaults the selector to EMAIL, the
 * search pattern to EXACT and alias matching to TRUE. It keeps the address and the match objects
 * as given, so they may be null. getDisplayName reads only the fields for the chosen kind, while
 * toMilterDesc forwards all of them to a MessageSenderReqDesc.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.MatchByType;
import msh.app.lib.req.desc.DomainMatch;
import msh.app.lib.req.desc.GroupMatch;
import msh.app.lib.req.desc.MessageSenderReqDesc;
import msh.app.lib.req.desc.UserMatch;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public record MessageSenderConditionItem(
        MatchByType matchByType,
        String emailAddress,
        SearchPatternType searchPatternType,
        UserMatch userMatch,
        GroupMatch groupMatch,
        DomainMatch domainMatch,
        Boolean matchAliases
) implements PolicyRuleConditionData {

    /**
     * This is the Jackson entry point. matchAliases never stays null, so aliasesSuffix can unbox
     * it without a check.
     */
    @JsonCreator
    public MessageSenderConditionItem(
            @JsonProperty("matchByType") MatchByType matchByType,
            @JsonProperty("emailAddress") String emailAddress,
            @JsonProperty("searchPatternType") SearchPatternType searchPatternType,
            @JsonProperty("userMatch") UserMatch userMatch,
            @JsonProperty("groupMatch") GroupMatch groupMatch,
            @JsonProperty("domainMatch") DomainMatch domainMatch,
            @JsonProperty("matchAliases") Boolean matchAliases) {
        this.matchByType = Objects.isNull(matchByType) ? MatchByType.EMAIL : matchByType;
        this.emailAddress = emailAddress;
        this.searchPatternType = Objects.isNull(searchPatternType) ? SearchPatternType.EXACT : searchPatternType;
        this.userMatch = userMatch;
        this.groupMatch = groupMatch;
        this.domainMatch = domainMatch;
        this.matchAliases = Objects.isNull(matchAliases) ? Boolean.TRUE : matchAliases;
    }

    /**
     * This shorter form turns alias matching on by passing TRUE.
     */
    public MessageSenderConditionItem(
            MatchByType matchByType,
            String emailAddress,
            SearchPatternType searchPatternType,
            UserMatch userMatch,
            GroupMatch groupMatch,
            DomainMatch domainMatch) {
        this(matchByType, emailAddress, searchPatternType, userMatch, groupMatch, domainMatch, Boolean.TRUE);
    }

    @Override
    public String getDisplayName() {
        // Only EMAIL lists the search pattern, and only USER, GROUP and GROUP_ADDRESS get the
        // alias suffix. Null parts print as empty text, so a GROUP named Sales with no email and
        // aliases off reads Message sender (group): Sales  [no aliases], with two spaces. DOMAIN
        // shows just the domain name.
        return switch (matchByType) {
            case EMAIL -> "Message sender (email): " + safe(emailAddress) + " [" + searchPatternType.toStringDisplayable() + "]";
            case USER -> "Message sender (user): " + (Objects.nonNull(userMatch) ? safe(userMatch.displayName()) + " " + safe(userMatch.email()) : "") + aliasesSuffix();
            case GROUP -> "Message sender (group): " + (Objects.nonNull(groupMatch) ? safe(groupMatch.name()) + " " + safe(groupMatch.email()) : "") + aliasesSuffix();
            case GROUP_ADDRESS -> "Message sender (group address): " + (Objects.nonNull(groupMatch) ? safe(groupMatch.name()) + " " + safe(groupMatch.email()) : "") + aliasesSuffix();
            case DOMAIN -> "Message sender (domain): " + (Objects.nonNull(domainMatch) ? safe(domainMatch.name()) : "");
        };
    }

    @Override
    public IReqDesc toMilterDesc() {
        // The fallbacks match the constructor's defaults. The address and the match objects are
        // passed even when matchByType does not use them.
        return new MessageSenderReqDesc(
                Objects.isNull(matchByType) ? MatchByType.EMAIL : matchByType,
                emailAddress,
                Objects.isNull(searchPatternType) ? SearchPatternType.EXACT : searchPatternType,
                userMatch, groupMatch, domainMatch, matchAliases);
    }

    private String aliasesSuffix() {
        // Unlike the recipient condition, this suffix is its own bracketed part placed after the
        // name.
        return matchAliases ? "" : " [no aliases]";
    }

    /**
     * Lets the display text treat a null address or name as empty rather than printing "null".
     */
    private static String safe(String value) {
        return Objects.isNull(value) ? "" : value;
    }
}
