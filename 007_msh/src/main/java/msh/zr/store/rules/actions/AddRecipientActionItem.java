/*
 * Rule action that adds a recipient in a given header role, with a missing address defaulting to
 * empty text and a missing role to TO. The display line and the RecipientAddActionDesc both read
 * these two fields.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.ParticipantType;
import msh.app.lib.action.desc.RecipientAddActionDesc;
import msh.app.lib.action.iface.IActionDesc;

public record AddRecipientActionItem(String emailAddress, ParticipantType participantType) implements PolicyRuleActionData {
	@JsonCreator
	public AddRecipientActionItem(@JsonProperty("emailAddress") String emailAddress, @JsonProperty("participantType") ParticipantType participantType) {
		this.emailAddress = Objects.isNull(emailAddress)? "" : emailAddress;
		this.participantType = Objects.isNull(participantType) ? ParticipantType.TO : participantType;
	}

	@Override
	public String getDisplayName() {
		return "Add recipient " + participantLabel(participantType) + ": " + emailAddress;
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new RecipientAddActionDesc(emailAddress, Objects.isNull(participantType) ? ParticipantType.TO : participantType);
	}

	/**
	 * Maps each ParticipantType to its header label, so CC gives "Add recipient Cc: ..." in
	 * getDisplayName. A null argument throws NullPointerException, which the constructor's TO
	 * default prevents for this record.
	 */
	public static String participantLabel(ParticipantType type) {
		return switch (type) {
			case TO -> "To";
			case CC -> "Cc";
			case BCC -> "Bcc";
			case FROM -> "From";
			case UNKNOWN -> "Unknown";
		};
	}
}
