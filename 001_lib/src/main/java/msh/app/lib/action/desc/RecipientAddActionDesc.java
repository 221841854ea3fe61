package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.ParticipantType;

/**
 * Adds a recipient to the message in the given field.
 */
@Getter
@AllArgsConstructor
public class RecipientAddActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 3107622901972L;

	private final String emailAddress;

	private final ParticipantType participantType;

	@Override
	public String getActionName() {
		return "Add Recipient";
	}
}
