/*
 * Turns the per-message map of matched condition types into the addresses an autoreply is sent
 * from. proceed fills autoreplySendersList, which getAutoreplySendersList hands out as the same
 * live list; each proceed call clears it first, so the list reflects only the latest call. Each
 * decision is written to the processing trace when the context holds one.
 */
package msh.app.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.lib.base.iface.IContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Decides from which addresses an autoreply goes out: from each recipient that the recipient
 * conditions matched (all the message's recipients when only other conditions matched), from one
 * address when several recipients match and one reply is asked for, or from the fixed address.
 */
public class MultiRecipientsMatcher {

    private final IContext context;
    private final AutoreplyMessageActionDesc desc;
    private final Message message;
    private final List<String> autoreplySendersList = new ArrayList<>();

    public MultiRecipientsMatcher(IContext context, AutoreplyMessageActionDesc desc, Message message) {
        this.context = context;
        this.desc = desc;
        this.message = message;
    }

    /**
     * matchedMap is keyed by condition class; only the MessageRecipientReqDesc entry is read, and
     * a missing entry counts as an empty list.
     */
    public void proceed(Map<Class<?>, List<String>> matchedMap) {
        autoreplySendersList.clear();
        if (desc.getAutoreplySenderIsFrom() == AutoreplySenderIsFromType.SENDER_IS_FIXED) {
            info("Autoreply is sent from the fixed address [%s].", desc.getAutoreplySenderFromEmailAddress());
            autoreplySendersList.add(desc.getAutoreplySenderFromEmailAddress());
            return;
        }

        // Blank entries, such as the "" recorded by a condition that matched no particular
        // address, are dropped, and duplicates collapse while first-seen order is kept.
        List<String> recipients = matchedMap.getOrDefault(MessageRecipientReqDesc.class, List.of()).stream()
                .filter(StringUtils::isNotBlank)
                .distinct()
                .toList();
        if (recipients.isEmpty()) {
            // No recipient condition names addresses, so the reply comes from every recipient.
            recipients = message.getRecipients(List.of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC))
                    .stream()
                    .map(participant -> participant.mailAddress().getAddress())
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
        }

        // Example: recipients [a@x, b@x] with SEND_ONE and no send-one address give a@x alone. A
        // single recipient or any other send-several setting uses every address, and a message
        // with no recipients leaves the list empty.
        if (recipients.size() > 1 && desc.getAutoreplySendSeveral() == AutoreplySendSeveralType.SEND_ONE) {
            String one = StringUtils.isNotBlank(desc.getAutoreplySendOneEmailAddress())
                    ? desc.getAutoreplySendOneEmailAddress()
                    : recipients.getFirst();
            info("%d recipients match, one autoreply is sent from [%s].", recipients.size(), one);
            autoreplySendersList.add(one);
            return;
        }
        info("Autoreply is sent from %s.", recipients);
        autoreplySendersList.addAll(recipients);
    }

    public List<String> getAutoreplySendersList() {
        return autoreplySendersList;
    }

    /**
     * Logs only when the context holds a trace, so matching also works without one.
     */
    private void info(String format, Object... args) {
        IMessageProcessingTrace trace = context.get(IMessageProcessingTrace.class);
        if (trace != null) {
            trace.info(format, args);
        }
    }
}
