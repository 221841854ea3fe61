/*
 * Adds one header to the shared message, UTF-8 encoding the value first. proceed returns true once
 * the header is added; any exception is logged and gives false.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import msh.app.lib.Message;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * The "Add Header" action: adds the header, also when the message has one of that name.
 */
public class HeaderAddAction extends ActionBase<HeaderAddActionDesc> {

    private final Message message;

    public HeaderAddAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(HeaderAddActionDesc desc) {
        try {
            info("Adding header %s: %s", desc.getName(), desc.getValue());
            // MimeUtility.encodeText returns plain ASCII text as it is and turns other text into
            // an RFC 2047 encoded word. The null lets it pick Q or B encoding.
            message.addHeader(desc.getName(), MimeUtility.encodeText(desc.getValue(), "UTF-8", null));
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
