/*
 * Decides whether a message is incoming or outgoing by the mail domains held in the directory
 * service cache, and compares that with the descriptor's direction. Domain names are lower-cased
 * on both sides, so case does not matter. The sender's domain is checked once, and each TO, CC and
 * BCC recipient gives one inside-or-outside flag.
 */
package msh.app.lib.req;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import msh.app.lib.Message;
import msh.app.lib.MessageDirection;
import msh.app.lib.ParticipantType;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.req.desc.MessageDirectionReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.app.lib.userattributes.DomainAttributes;
import msh.lib.base.iface.IContext;

/**
 * Requirement on the direction of the message, by the server's mail domains of the directory: a
 * message comes in when its sender is outside them and a recipient inside, and goes out when its
 * sender is inside them and a recipient outside.
 */
public class MessageDirectionReq extends ReqBase<MessageDirectionReqDesc> {

    private final IContext context;
    private final Message message;

    public MessageDirectionReq(IContext context, Message message) {
        super(context);
        this.context = context;
        this.message = message;
    }

    @Override
    public boolean proceed(MessageDirectionReqDesc desc) {
        info("Message direction requirement.");
        info("Trying to match '%s'...", desc.getMessageDirection().getDisplayName());

        // Without the cache service in the context, or without a domain list, the set is empty and
        // every address counts as outside, so neither direction can match.
        Set<String> domains = Optional.ofNullable(context.getAs(DirectoryServiceCacheQueryService.class))
                .map(DirectoryServiceCacheQueryService::getDomainAttributesList)
                .map(list -> list.stream().map(DomainAttributes::name).map(String::toLowerCase)
                        .collect(Collectors.toSet()))
                .orElse(Set.of());
        if (domains.isEmpty()) {
            info("No mail domains known.");
        }

        boolean senderInside = domains.contains(message.getSender().getDomain().toLowerCase());
        List<Boolean> recipientsInside = message
                .getRecipients(List.of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC)).stream()
                .map(recipient -> domains.contains(recipient.mailAddress().getDomain().toLowerCase()))
                .toList();
        info("Sender is %s the mail domains.", senderInside ? "inside" : "outside");

        boolean matched = switch (desc.getMessageDirection()) {
            // One inside recipient is enough: an outside sender writing to one local and two
            // external addresses counts as incoming.
            case INCOMING -> !senderInside && recipientsInside.contains(true);
            // An inside sender with at least one outside recipient counts as outgoing. A local
            // sender writing only to local addresses matches neither direction.
            case OUTGOING -> senderInside && recipientsInside.contains(false);
        };
        info(matched ? "Match." : "Not match.");
        return matched;
    }
}
