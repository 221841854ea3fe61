package msh.app.lib.action;

import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * The "Block Message" action: gives the message the milter reply of the rule, such as REJECT,
 * DISCARD, TEMPFAIL or a custom reply.
 */
public class BlockMessageAction extends ActionBase<BlockMessageActionDesc> {

    private final Message message;

    public BlockMessageAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(BlockMessageActionDesc desc) {
        MilterHandlerStatus status = desc.getMilterHandlerStatus();
        message.setMilterHandlerStatus(status);
        info("Message status: %s %s %s %s", status.getType(), status.getResponseCode(), status.getStatusCode(),
            status.getMessage());
        return true;
    }
}
