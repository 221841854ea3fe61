/*
 * Lists the requirement descriptor types allowed in signature rules, each paired with a new XML
 * handler through the inherited add. Its nine pairs are a subset of the policy list. Attachment
 * count, name, size, type and archive content, message size, recipient count and the message count
 * requirements are not included.
 */
package msh.app.lib.settings.signaturerules;

import msh.app.lib.req.desc.AllMessagesReqDesc;
import msh.app.lib.req.desc.AttachEncryptedReqDesc;
import msh.app.lib.req.desc.ExternalScriptReqDesc;
import msh.app.lib.req.desc.MessageDirectionReqDesc;
import msh.app.lib.req.desc.MessageHeaderReqDesc;
import msh.app.lib.req.desc.MessageKeywordSearchingReqDesc;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.MessageSenderReqDesc;
import msh.app.lib.req.desc.MessageTypeReqDesc;
import msh.app.lib.xml.ReqDescXmlProcessorBase;
import msh.app.lib.xml.req.AllMessagesReqDescXml;
import msh.app.lib.xml.req.AttachEncryptedReqDescXml;
import msh.app.lib.xml.req.ExternalScriptReqDescXml;
import msh.app.lib.xml.req.MessageDirectionReqDescXml;
import msh.app.lib.xml.req.MessageHeaderReqDescXml;
import msh.app.lib.xml.req.MessageKeywordSearchingReqDescXml;
import msh.app.lib.xml.req.MessageRecipientReqDescXml;
import msh.app.lib.xml.req.MessageSenderReqDescXml;
import msh.app.lib.xml.req.MessageTypeReqDescXml;

/**
 * A requirement type missing from this constructor is never passed to add here. The signature list
 * therefore stays narrower than the policy one unless a line is added.
 */
public class SignatureReqDescXmlProcessor extends ReqDescXmlProcessorBase
{
	public SignatureReqDescXmlProcessor()
	{		
		add(MessageHeaderReqDesc.class, new MessageHeaderReqDescXml());
		add(AttachEncryptedReqDesc.class, new AttachEncryptedReqDescXml());
		add(ExternalScriptReqDesc.class, new ExternalScriptReqDescXml());
		add(MessageKeywordSearchingReqDesc.class, new MessageKeywordSearchingReqDescXml());
		add(AllMessagesReqDesc.class, new AllMessagesReqDescXml());
		add(MessageDirectionReqDesc.class, new MessageDirectionReqDescXml());
		add(MessageTypeReqDesc.class, new MessageTypeReqDescXml());
		add(MessageSenderReqDesc.class, new MessageSenderReqDescXml());
		add(MessageRecipientReqDesc.class, new MessageRecipientReqDescXml());
	}
}
