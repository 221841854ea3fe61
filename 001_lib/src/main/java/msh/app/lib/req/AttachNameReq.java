/*
 * Checks the message's attachments by file name by handing the descriptor's ';'-separated patterns
 * and pattern type to the shared loop in AttachTypeReq, which logs each attachment and stops at
 * the first match.
 */
package msh.app.lib.req;

import msh.app.lib.Attachment;
import msh.app.lib.Message;
import msh.app.lib.req.desc.iface.IAttachNameReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.iface.IContext;

/**
 * Requirement that an attachment's file name matches one of the ";"-separated patterns.
 */
public class AttachNameReq extends ReqBase<IAttachNameReqDesc> {

    private final Message message;

    public AttachNameReq(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(IAttachNameReqDesc desc) {
        info("Attachment name requirement.");
        // Attachment::fileName picks the property to test, and the loop writes its trace lines
        // through this requirement's info.
        return AttachTypeReq.anyAttachmentMatches(this::info, message, desc.getName(), desc.getSearchPattern(),
                Attachment::fileName);
    }
}
