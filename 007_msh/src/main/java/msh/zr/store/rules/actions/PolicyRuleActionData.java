package msh.zr.store.rules.actions;

import msh.app.lib.action.iface.IActionDesc;

/**
 * Closed set of rule action payloads. A new action record compiles only once it is listed in this
 * permits clause, and pattern switches over this type can be exhaustive.
 */
public sealed interface PolicyRuleActionData
		permits /* Envelope */
		ModifySubjectActionItem, BlockMessageActionItem, RewriteSubjectActionItem, ChangeMessageFormatActionItem,
		AddRecipientActionItem, RemoveRecipientActionItem, MoveAllRecipientsToBccActionItem,
		/* Attachments */
		RemoveAttachmentsByNameActionItem, RemoveAttachmentsByTypeActionItem, RemoveAttachmentsBySizeActionItem,
		CompressAttachmentsActionItem, SaveAttachmentsActionItem, StripAttachmentsActionItem, AttachAddActionItem,
		/* Message */
		NewMessageActionItem, ForwardMessageActionItem,
		/* Header */
		AddHeaderActionItem, ModifyHeaderActionItem, RemoveHeadersActionItem,
		/* Other */
		RunExecutableActionItem {

	/**
	 * Display name for the action, representing the action item
	 * 
	 * @return Name of the action
	 */
	String getDisplayName();

	/**
	 * Convert this action item to a Milter action description
	 * 
	 * @return Milter action description
	 */
	IActionDesc toMilterDesc();
}
