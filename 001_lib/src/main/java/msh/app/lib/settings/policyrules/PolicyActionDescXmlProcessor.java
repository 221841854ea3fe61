/*
 * Builds the set of action descriptor types that policy rules can carry, pairing each one with the
 * XML handler object for that type. The constructor makes twenty calls to the inherited add. Each
 * call takes a descriptor class literal and a freshly made handler instance, so every processor
 * built here gets its own handler objects. How add stores the pairs and how they are looked up
 * later is decided in ActionDescXmlProcessorBase.
 */
package msh.app.lib.settings.policyrules;

import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.desc.AttachCompressActionDesc;
import msh.app.lib.action.desc.AttachRemoveNameActionDesc;
import msh.app.lib.action.desc.AttachRemoveSizeActionDesc;
import msh.app.lib.action.desc.AttachRemoveTypeActionDesc;
import msh.app.lib.action.desc.AttachSaveActionDesc;
import msh.app.lib.action.desc.AttachStripActionDesc;
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.desc.ChangeMessageFormatActionDesc;
import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.desc.HeaderRemoveActionDesc;
import msh.app.lib.action.desc.HeaderReplaceActionDesc;
import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.action.desc.RecipientAddActionDesc;
import msh.app.lib.action.desc.RecipientRemoveActionDesc;
import msh.app.lib.action.desc.RunExecActionDesc;
import msh.app.lib.action.desc.SubjectModifyActionDesc;
import msh.app.lib.action.desc.SubjectRewriteActionDesc;
import msh.app.lib.xml.ActionDescXmlProcessorBase;
import msh.app.lib.xml.actions.AttachAddActionDescXml;
import msh.app.lib.xml.actions.AttachCompressActionDescXml;
import msh.app.lib.xml.actions.AttachRemoveNameActionDescXml;
import msh.app.lib.xml.actions.AttachRemoveSizeActionDescXml;
import msh.app.lib.xml.actions.AttachRemoveTypeActionDescXml;
import msh.app.lib.xml.actions.AttachSaveActionDescXml;
import msh.app.lib.xml.actions.AttachStripActionDescXml;
import msh.app.lib.xml.actions.BlockMessageActionDescXml;
import msh.app.lib.xml.actions.ChangeMessageFormatActionDescXml;
import msh.app.lib.xml.actions.ForwardMessageActionDescXml;
import msh.app.lib.xml.actions.HeaderAddActionDescXml;
import msh.app.lib.xml.actions.HeaderRemoveActionDescXml;
import msh.app.lib.xml.actions.HeaderReplaceActionDescXml;
import msh.app.lib.xml.actions.MoveAllRecipientsToBccActionDescXml;
import msh.app.lib.xml.actions.NewMessageActionDescXml;
import msh.app.lib.xml.actions.RecipientAddActionDescXml;
import msh.app.lib.xml.actions.RecipientRemoveActionDescXml;
import msh.app.lib.xml.actions.RunExecActionDescXml;
import msh.app.lib.xml.actions.SubjectModifyActionDescXml;
import msh.app.lib.xml.actions.SubjectRewriteActionDescXml;

/**
 * Declares no fields or methods of its own; everything beyond the pairs set up in the constructor
 * comes from the base class.
 */
public class PolicyActionDescXmlProcessor extends ActionDescXmlProcessorBase
{
	/**
	 * Each line keys a descriptor class to the handler whose name is the descriptor's name with an
	 * Xml suffix. A descriptor type left out of this list is never passed to add by this
	 * processor, so supporting a new policy action type needs both imports and one line here.
	 */
	public PolicyActionDescXmlProcessor()
	{
		add(BlockMessageActionDesc.class, new BlockMessageActionDescXml());
		// The seven attachment actions sit together here: add, remove by name, remove by size,
		// remove by type, strip, compress and save. Blocking comes before them, and the recipient,
		// header, forwarding, subject, format, new-message, BCC and exec actions follow.
		add(AttachAddActionDesc.class, new AttachAddActionDescXml());
		add(AttachRemoveNameActionDesc.class, new AttachRemoveNameActionDescXml());
		add(AttachRemoveSizeActionDesc.class, new AttachRemoveSizeActionDescXml());
		add(AttachRemoveTypeActionDesc.class, new AttachRemoveTypeActionDescXml());
		add(AttachStripActionDesc.class, new AttachStripActionDescXml());
		add(AttachCompressActionDesc.class, new AttachCompressActionDescXml());
		add(AttachSaveActionDesc.class, new AttachSaveActionDescXml());
		add(RecipientRemoveActionDesc.class, new RecipientRemoveActionDescXml());
		add(RecipientAddActionDesc.class, new RecipientAddActionDescXml());
		add(HeaderAddActionDesc.class, new HeaderAddActionDescXml());
		add(HeaderReplaceActionDesc.class, new HeaderReplaceActionDescXml());
		add(HeaderRemoveActionDesc.class, new HeaderRemoveActionDescXml());
		add(ForwardMessageActionDesc.class, new ForwardMessageActionDescXml());
		add(SubjectModifyActionDesc.class, new SubjectModifyActionDescXml());
		add(SubjectRewriteActionDesc.class, new SubjectRewriteActionDescXml());
		add(ChangeMessageFormatActionDesc.class, new ChangeMessageFormatActionDescXml());
		add(NewMessageActionDesc.class, new NewMessageActionDescXml());
		add(MoveAllRecipientsToBccActionDesc.class, new MoveAllRecipientsToBccActionDescXml());
		// The handlers are all built with no arguments, so none of them is configured by this
		// constructor.
		add(RunExecActionDesc.class, new RunExecActionDescXml());
	}
}
