/*
 * Fills the base class's dispatch registry with one handler per requirement descriptor type, so
 * ReqMatcherBase.proceed can route each descriptor to its handler. Every handler receives the same
 * context and message, which ties a ReqMatcher instance to one message.
 */
package msh.app.lib.req;

import msh.app.lib.Message;
import msh.app.lib.req.desc.MessageCountBasedOnRecipientReqDesc;
import msh.app.lib.req.desc.MessageCountBasedOnSenderReqDesc;
import msh.app.lib.req.desc.MessageDirectionReqDesc;
import msh.app.lib.req.desc.MessageKeywordSearchingReqDesc;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.MessageSenderReqDesc;
import msh.app.lib.req.desc.MessageTypeReqDesc;
import msh.app.lib.req.desc.iface.IAllMessagesReqDesc;
import msh.app.lib.req.desc.iface.IAttachArchiveContentReqDesc;
import msh.app.lib.req.desc.iface.IAttachCountReqDesc;
import msh.app.lib.req.desc.iface.IAttachEncryptedReqDesc;
import msh.app.lib.req.desc.iface.IAttachNameReqDesc;
import msh.app.lib.req.desc.iface.IAttachSizeReqDesc;
import msh.app.lib.req.desc.iface.IAttachTypeReqDesc;
import msh.app.lib.req.desc.iface.IExternalScriptReqDesc;
import msh.app.lib.req.desc.iface.IMessageHeaderReqDesc;
import msh.app.lib.req.desc.iface.IMessageRecipientsCountReqDesc;
import msh.app.lib.req.desc.iface.IMessageSizeReqDesc;
import msh.lib.base.iface.IContext;

public class ReqMatcher extends ReqMatcherBase {

    /**
     * The base constructor runs first, so a null context or message throws
     * InvalidParameterException before any handler is built.
     */
    public ReqMatcher(IContext context, Message message){
        super(context, message);
        
        // The attachment handlers are registered under descriptor interfaces, while the sender,
        // type and other message handlers further down use concrete descriptor classes.
        add(IAttachCountReqDesc.class, new AttachCountReq(context, message));
        add(IAttachNameReqDesc.class, new AttachNameReq(context, message));
        add(IAttachSizeReqDesc.class, new AttachSizeReq(context, message));
        add(IAttachTypeReqDesc.class, new AttachTypeReq(context, message));
        add(IAttachArchiveContentReqDesc.class, new AttachArchiveContentReq(context, message));
        add(IAttachEncryptedReqDesc.class, new AttachEncryptedReq(context, message));
        
        add(IExternalScriptReqDesc.class, new ExternalScriptReq(context, message));
        
        add(IMessageHeaderReqDesc.class, new MessageHeaderReq(context, message));  
        add(IMessageSizeReqDesc.class, new MessageSizeReq(context, message));
        add(IMessageRecipientsCountReqDesc.class, new MessageRecipientsCountReq(context, message));
        add(IAllMessagesReqDesc.class, new AllMessagesReq(context, message));
        add(MessageCountBasedOnSenderReqDesc.class, new MessageCountBasedOnSenderReq(context, message));
        add(MessageCountBasedOnRecipientReqDesc.class, new MessageCountBasedOnRecipientReq(context, message));
        add(MessageKeywordSearchingReqDesc.class, new MessageKeywordSearchingReq(context, message));
        add(MessageDirectionReqDesc.class, new MessageDirectionReq(context, message));
        add(MessageTypeReqDesc.class, new MessageTypeReq(context, message));
        // MessageSenderReqDesc and MessageTypeReqDesc are also the keys that MessageSenderReq and
        // MessageTypeReq put into the recipients map when they match.
        add(MessageSenderReqDesc.class, new MessageSenderReq(context, message));
        add(MessageRecipientReqDesc.class, new MessageRecipientReq(context, message));
    }
}
