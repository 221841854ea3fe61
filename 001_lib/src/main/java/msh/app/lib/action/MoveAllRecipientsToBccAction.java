package msh.app.lib.action;

import java.util.List;

import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantCollection;
import msh.app.lib.ParticipantType;
import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * The "Move All Recipients to Bcc" action: removes the To and Cc headers, so no recipient sees the
 * others; the envelope keeps every recipient, who all become Bcc.
 */
public class MoveAllRecipientsToBccAction extends ActionBase<MoveAllRecipientsToBccActionDesc> {

    private final Message message;

    public MoveAllRecipientsToBccAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(MoveAllRecipientsToBccActionDesc desc) {
        ParticipantCollection participants = message.getParticipantCollection();
        List<Participant> visible = message.getRecipients(List.of(ParticipantType.TO, ParticipantType.CC));
        info("Moving %d recipients to Bcc.", visible.size());
        visible.forEach(participant -> {
            participants.remove(participant);
            Participant bcc = new Participant(ParticipantType.BCC, participant.mailAddress());
            if (!participants.contains(bcc)) {
                participants.add(bcc);
            }
        });
        message.removeHeader(Header.TO);
        message.removeHeader(Header.CC);
        return true;
    }
}
