/*
 * Decides whether a message's sender meets a sender requirement by running one of five checks,
 * chosen by the descriptor's match type: a pattern match on the address, the resolved user,
 * membership in a group, the group's own address, or the domain. The user and group checks read
 * cached directory data, which they fetch from the context as a DirectoryServiceCacheQueryService
 * on each call. When the chosen check succeeds, an entry keyed by MessageSenderReqDesc is put into
 * the context's MultiRecipientsMapDesc, if the context holds one.
 */
package msh.app.lib.req;

import static java.util.Optional.ofNullable;
import static msh.lib.base.helpers.StringHelper.empty;
import static msh.lib.base.helpers.StringHelper.isNullOrEmpty;

import java.util.Optional;

import msh.app.lib.Message;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.req.desc.MessageSenderReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;

public class MessageSenderReq extends ReqBase<MessageSenderReqDesc> {
    private Message message;
    private IContext context;
    
    public MessageSenderReq(IContext ctx, Message message) {
        super(ctx);
        this.context = ctx;
        this.message = message;
    }

    @Override
    public boolean proceed(MessageSenderReqDesc desc) {
        info("Sender requirement.");
        // The switch expression has no default, so every match type constant needs its own branch
        // here or the class will not compile.
        boolean messageMatched = switch(desc.getMatchByType()) {
            case EMAIL -> proceedByEmail(desc);
            case USER -> proceedByUser(desc);
            case GROUP -> proceedByGroup(desc);
            case GROUP_ADDRESS -> proceedByGroupAddress(desc);
            case DOMAIN -> proceedByDomain(desc);
        };
        // Recording runs after the branch result is known, and only a true result adds an entry.
        addRecipientsMapEntry(messageMatched);
        return messageMatched;
    }
    
    /**
     * Compares the sender's domain with the descriptor's domain name, ignoring case; for example
     * "Example.COM" matches "example.com".
     */
    private boolean proceedByDomain(MessageSenderReqDesc desc) {
        info("Match by in domain.");
        String messageSenderDomain = message.getSender().getDomain();
        info("Sender domain [%s]", messageSenderDomain);
        var domain = desc.getDomainMatch();
        info("Checking if message sender domain [%s] equals [%s]", messageSenderDomain, domain.name());

        // A null sender domain maps to false instead of throwing.
        var result = ofNullable(messageSenderDomain)
                .map(msd -> msd.equalsIgnoreCase(domain.name()))
                .orElse(false); 
        
        info(result ? "Match." : "Not match.");
        return result;
    }    
    
    /**
     * Succeeds when the configured group itself answers to the sender address, with aliases
     * considered only if the descriptor allows them; group membership is not consulted.
     */
    private boolean proceedByGroupAddress(MessageSenderReqDesc desc) {
        info("Match by group address.");
        String messageSenderEmailAddress = message.getSender().getAddress();
        info("Sender email address [%s]", messageSenderEmailAddress);
        // A null or empty address returns false before the directory service is fetched.
        if(isNullOrEmpty(messageSenderEmailAddress)) {
            info("No message sender email address to check.");
            return false;
        }
        
        final DirectoryServiceCacheQueryService userAttributesService = context.getAs(DirectoryServiceCacheQueryService.class);
        var group = desc.getGroupMatch();
        info("Checking if message sender [%s] is the group [%s][%s]",
                messageSenderEmailAddress, group.name(), group.id());
        info("Aliases %s.", desc.isMatchAliases() ? "included" : "excluded");
        
        // Only the first cached group whose id equals the configured id, ignoring case, is asked;
        // an unknown id gives false.
        var found = userAttributesService.getGroupAttributesList().stream()
            .filter(g -> g.id().equalsIgnoreCase(group.id()))
            .findFirst()
            .map(g -> g.isAddressed(messageSenderEmailAddress, desc.isMatchAliases()))
            .orElse(false);
        
        if(found) {
            info("Match.");
            return true;
        } else {
            info("Not match.");
            return false;
        }
    }
    
    /**
     * Takes two lookups: the sender address must first resolve to a cached user, and then the
     * group with the configured id must report that user as a member; a miss at either step gives
     * false.
     */
    private boolean proceedByGroup(MessageSenderReqDesc desc) {
        info("Match by in group.");
        String messageSenderEmailAddress = message.getSender().getAddress();
        info("Sender email address [%s]", messageSenderEmailAddress);
        if(isNullOrEmpty(messageSenderEmailAddress)) {
            info("No message sender email address to check.");
            return false;
        }
        
        final DirectoryServiceCacheQueryService userAttributesService = context.getAs(DirectoryServiceCacheQueryService.class);
        var group = desc.getGroupMatch();
        info("Checking if message sender [%s] is in group [%s][%s]",
                messageSenderEmailAddress, group.name(), group.id());
        info("Aliases %s.", desc.isMatchAliases() ? "included" : "excluded");
        // The alias flag applies to both the user lookup here and the membership test below.
        Optional<UserAttributes> userOpt = userAttributesService.getUsersAttributesList()
            .findByAddress(messageSenderEmailAddress, desc.isMatchAliases());
        
        if(userOpt.isEmpty()) {
            info("No user found for sender email.");
            return false;
        }
        
        var user = userOpt.get();
        var found = userAttributesService.getGroupAttributesList().stream()
            .filter(g -> g.id().equalsIgnoreCase(group.id()))
            .findFirst()
            .map(g -> g.hasMember(user, desc.isMatchAliases()))
            .orElse(false);
        
        if(found) {
            info("Found"); return true;
        } else {
            info("Not Found."); return false;
        }
    }
 
    /**
     * Resolves the sender address to a cached user and compares that user's id with the
     * descriptor's user id, ignoring case.
     */
    private boolean proceedByUser(MessageSenderReqDesc desc) {
        info("Match by user.");
        String messageSenderEmailAddress = message.getSender().getAddress();
        info("Sender email address: %s", messageSenderEmailAddress);
        
        final DirectoryServiceCacheQueryService userAttributesService = context.getAs(DirectoryServiceCacheQueryService.class);
        final UsersAttributesList usersAttributesList = userAttributesService.getUsersAttributesList();
        
        // With no cached users, no sender can resolve, so the method returns false without a
        // lookup.
        if (usersAttributesList.isEmpty()) {
            info("No users attributes found.");
            return false;
        }
        info("Aliases %s.", desc.isMatchAliases() ? "included" : "excluded");
        Optional<UserAttributes> userOpt = usersAttributesList.findByAddress(messageSenderEmailAddress, desc.isMatchAliases());
        
        if(userOpt.isEmpty()) {
            info("No user found.");
            return false;
        }
        
        UserAttributes user = userOpt.get();
        String userId = user.id();
        String conditionId = desc.getUserMatch().id();
        
        info(String.format("Trying to match requirement id '%s' with '%s'.", conditionId, userId));
        
        // Only the ids are compared, so a sender found through an alias matches the same user as
        // the primary address.
        if (StringHelper.equalsIgnoreCase(conditionId, userId)) {
            info("Match."); return true;
        } else {
            info("Not match."); return false;
        }
    }

    private boolean proceedByEmail(MessageSenderReqDesc desc){
        info("Match by email address.");
        String messageSenderEmail = message.getSender().getAddress();
        
        String senderEmailPattern = desc.getEmailAddress();
        info("Trying to match '%s' with '%s' using %s pattern.",
                senderEmailPattern, messageSenderEmail, desc.getSearchPatternType().toString());
        
        String[] senderEmailPatternSplitted = senderEmailPattern.split(";");
        for (String singleEmailPattern : senderEmailPatternSplitted) {
            boolean matchResult = RegexHelper.matchWithStartEnd
                    (desc.getSearchPatternType(), messageSenderEmail, singleEmailPattern);
            if(matchResult) {
                info("Match: %s", singleEmailPattern);
                return true;
            }
        }
        info("Not match."); return false;
    }
    
    /**
     * Adds an entry only on a match, and only when the context holds a MultiRecipientsMapDesc. The
     * key is the descriptor class and the value is StringHelper.empty().
     */
    private void addRecipientsMapEntry(boolean messageMatched) {
        if (messageMatched) {
            ofNullable(context.get(MultiRecipientsMapDesc.class))
                .map(MultiRecipientsMapDesc.class::cast)
                .ifPresent(map -> map.put(MessageSenderReqDesc.class, empty()));
        }
    }
}
