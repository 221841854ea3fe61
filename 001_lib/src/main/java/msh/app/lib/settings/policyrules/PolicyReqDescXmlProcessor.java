/*
 * Lists the requirement descriptor types that policy rules accept, pairing each one with its XML
 * handler through the inherited add. The constructor makes nineteen pairs, each with a new handler
 * instance. SignatureReqDescXmlProcessor in the signaturerules package builds a smaller list from
 * the same handler classes.
 */
package msh.app.lib.settings.policyrules;

import msh.app.lib.protector.MessageCountProtectionReqDesc;
import msh.app.lib.req.desc.AllMessagesReqDesc;
import msh.app.lib.req.desc.AttachArchiveContentReqDesc;
import msh.app.lib.req.desc.AttachCountReqDesc;
import msh.app.lib.req.desc.AttachEncryptedReqDesc;
import msh.app.lib.req.desc.AttachNameReqDesc;
import msh.app.lib.req.desc.AttachSizeReqDesc;
import msh.app.lib.req.desc.AttachTypeReqDesc;
import msh.app.lib.req.desc.ExternalScriptReqDesc;
import msh.app.lib.req.desc.MessageCountBasedOnRecipientReqDesc;
import msh.app.lib.req.desc.MessageCountBasedOnSenderReqDesc;
import msh.app.lib.req.desc.MessageDirectionReqDesc;
import msh.app.lib.req.desc.MessageHeaderReqDesc;
import msh.app.lib.req.desc.MessageKeywordSearchingReqDesc;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.MessageRecipientsCountReqDesc;
import msh.app.lib.req.desc.MessageSenderReqDesc;
import msh.app.lib.req.desc.MessageSizeReqDesc;
import msh.app.lib.req.desc.MessageTypeReqDesc;
import msh.app.lib.xml.ReqDescXmlProcessorBase;
import msh.app.lib.xml.req.AllMessagesReqDescXml;
import msh.app.lib.xml.req.AttachArchiveContentReqDescXml;
import msh.app.lib.xml.req.AttachCountReqDescXml;
import msh.app.lib.xml.req.AttachEncryptedReqDescXml;
import msh.app.lib.xml.req.AttachNameReqDescXml;
import msh.app.lib.xml.req.AttachSizeReqDescXml;
import msh.app.lib.xml.req.AttachTypeReqDescXml;
import msh.app.lib.xml.req.ExternalScriptReqDescXml;
import msh.app.lib.xml.req.MessageCountBasedOnRecipientReqDescXml;
import msh.app.lib.xml.req.MessageCountBasedOnSenderReqDescXml;
import msh.app.lib.xml.req.MessageCountReqDescXml;
import msh.app.lib.xml.req.MessageDirectionReqDescXml;
import msh.app.lib.xml.req.MessageHeaderReqDescXml;
import msh.app.lib.xml.req.MessageKeywordSearchingReqDescXml;
import msh.app.lib.xml.req.MessageRecipientReqDescXml;
import msh.app.lib.xml.req.MessageRecipientsCountReqDescXml;
import msh.app.lib.xml.req.MessageSenderReqDescXml;
import msh.app.lib.xml.req.MessageSizeReqDescXml;
import msh.app.lib.xml.req.MessageTypeReqDescXml;

/**
 * Holds no state of its own; it only fills the base class through add in its constructor.
 */
public class PolicyReqDescXmlProcessor extends ReqDescXmlProcessorBase
{
	public PolicyReqDescXmlProcessor()
	{		
		// Every descriptor here comes from msh.app.lib.req.desc except one. Every handler is named
		// after its descriptor plus Xml except for that same one.
		add(AttachCountReqDesc.class, new AttachCountReqDescXml());
		add(AttachNameReqDesc.class, new AttachNameReqDescXml());
		add(AttachSizeReqDesc.class, new AttachSizeReqDescXml());
		add(AttachTypeReqDesc.class, new AttachTypeReqDescXml());
		add(AttachArchiveContentReqDesc.class, new AttachArchiveContentReqDescXml());
		add(AttachEncryptedReqDesc.class, new AttachEncryptedReqDescXml());
		add(ExternalScriptReqDesc.class, new ExternalScriptReqDescXml());
		add(MessageHeaderReqDesc.class, new MessageHeaderReqDescXml());
		// This is the one pairing whose names differ. MessageCountProtectionReqDesc is imported
		// from the protector package and handled by MessageCountReqDescXml, so a change to that
		// handler affects this protection descriptor.
		add(MessageCountProtectionReqDesc.class, new MessageCountReqDescXml());
		add(MessageSizeReqDesc.class, new MessageSizeReqDescXml());
		add(MessageRecipientsCountReqDesc.class, new MessageRecipientsCountReqDescXml());
		// Sender-based and recipient-based message counts each have their own descriptor and
		// handler, separate from the count pairing above.
		add(MessageCountBasedOnSenderReqDesc.class, new MessageCountBasedOnSenderReqDescXml());
		add(MessageCountBasedOnRecipientReqDesc.class, new MessageCountBasedOnRecipientReqDescXml());
		add(MessageKeywordSearchingReqDesc.class, new MessageKeywordSearchingReqDescXml());
		add(MessageDirectionReqDesc.class, new MessageDirectionReqDescXml());
		add(MessageTypeReqDesc.class, new MessageTypeReqDescXml());
		// AllMessagesReqDesc is paired with a handler like any other requirement; nothing in this
		// constructor treats it differently.
		add(AllMessagesReqDesc.class, new AllMessagesReqDescXml());
		add(MessageSenderReqDesc.class, new MessageSenderReqDescXml());
		add(MessageRecipientReqDesc.class, new MessageRecipientReqDescXml());
	}
}
