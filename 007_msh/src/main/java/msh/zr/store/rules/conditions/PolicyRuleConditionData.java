/*
 * Declares the contract shared by rule conditions: each permitted type supplies display text and
 * builds a request descriptor from its settings.
 */
package msh.zr.store.rules.conditions;

import msh.app.lib.req.iface.IReqDesc;

/**
 * The interface is sealed, so only the eighteen listed types can implement it. That lets switches
 * over it cover every case without a default branch.
 */
public sealed interface PolicyRuleConditionData
        permits AllMessagesConditionItem,
                MessageSenderConditionItem,
                MessageRecipientConditionItem,
                MessageRecipientsCountConditionItem,
                MessageDirectionConditionItem,
                MessageTypeConditionItem,
                MessageHeaderConditionItem,
                MessageKeywordSearchingConditionItem,
                MessageSizeConditionItem,
                MessageCountBasedOnSenderConditionItem,
                MessageCountBasedOnRecipientConditionItem,
                AttachmentNameConditionItem,
                AttachmentTypeConditionItem,
                AttachmentSizeConditionItem,
                AttachmentsCountConditionItem,
                ArchiveContentConditionItem,
                AttachmentEncryptedConditionItem,
                ExternalScriptConditionItem {

    /**
     * Returns a readable sentence describing the condition.
     */
    String getDisplayName();

    /**
     * Builds the IReqDesc that carries this condition's stored settings.
     */
    IReqDesc toMilterDesc();
}
