/*
 * Builds a participant from the descriptor's type and address and hands it to the shared message.
 * proceed returns true on success and false once an exception is logged.
 */
package msh.app.lib.action;

import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.Participant;
import msh.app.lib.action.desc.RecipientAddActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * The "Add Recipient" action: adds the address to the envelope and, as To or Cc, to that header.
 */
public class RecipientAddAction extends ActionBase<RecipientAddActionDesc> {

    private final Message message;

    public RecipientAddAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(RecipientAddActionDesc desc) {
        try {
            info("Adding recipient %s as %s.", desc.getEmailAddress(), desc.getParticipantType());
            // An exception from MailAddress.from or from addRecipient lands in the catch below,
            // which logs it and reports false.
            message.addRecipient(new Participant(desc.getParticipantType(), MailAddress.from(desc.getEmailAddress())));
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
