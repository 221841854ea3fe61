/*
 * Rule action with no settings that moves every recipient into Bcc through
 * MoveAllRecipientsToBccActionDesc.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;

import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.iface.IActionDesc;

public record MoveAllRecipientsToBccActionItem() implements PolicyRuleActionData {
	/**
	 * Marks the empty constructor for Jackson, so an empty JSON object binds to this record.
	 */
	@JsonCreator
	public MoveAllRecipientsToBccActionItem() {
	}

	@Override
	public String getDisplayName() {
		return "Move all recipients to BCC";
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new MoveAllRecipientsToBccActionDesc();
	}
}
