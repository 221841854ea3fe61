/*
 * Finds the recipients of the field types in getRemoveFrom whose address matches the descriptor's
 * pattern under its matching type, then removes each one from the shared message. proceed returns
 * false when nothing matches or an exception is logged, and true otherwise.
 */
package msh.app.lib.action;

import java.util.List;

import msh.app.lib.Message;
import msh.app.lib.Participant;
import msh.app.lib.action.desc.RecipientRemoveActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

/**
 * The "Remove Recipient" action: removes the recipients of the chosen fields whose address matches
 * the pattern, from the envelope and the headers.
 */
public class RecipientRemoveAction extends ActionBase<RecipientRemoveActionDesc> {

    private final Message message;

    public RecipientRemoveAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(RecipientRemoveActionDesc desc) {
        try {
            // The pattern is tested against the address from getAddress of each participant.
            // toList collects every match before any removal, so removing never alters the stream
            // being filtered.
            List<Participant> matched = message.getRecipients(desc.getRemoveFrom()).stream()
                .filter(participant -> RegexHelper.matchWithStartEnd(desc.getMatchUsing(),
                    participant.mailAddress().getAddress(), desc.getEmailAddress()))
                .toList();
            // An empty match list means nothing changed, and that is reported as false.
            if (matched.isEmpty()) {
                info("No recipient matches %s.", desc.getEmailAddress());
                return false;
            }
            matched.forEach(participant -> {
                info("Removing %s recipient %s.", participant.type(), participant.mailAddress().getAddress());
                message.removeRecipient(participant);
            });
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
