/*
 * Sets one header of the shared message to the descriptor's value, UTF-8 encoded. proceed returns
 * true on success; any exception is logged and gives false.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import msh.app.lib.Message;
import msh.app.lib.action.desc.HeaderReplaceActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * The "Modify Header" action: gives the header the value; a message without the header gets it.
 */
public class HeaderReplaceAction extends ActionBase<HeaderReplaceActionDesc> {

    private final Message message;

    public HeaderReplaceAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(HeaderReplaceActionDesc desc) {
        try {
            info("Setting header %s: %s", desc.getName(), desc.getValue());
            // The value goes through the same encodeText call as in the add action, so ASCII stays
            // as written and other text becomes a UTF-8 encoded word.
            message.setHeader(desc.getName(), MimeUtility.encodeText(desc.getValue(), "UTF-8", null));
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
