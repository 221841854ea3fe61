/*
 * Built only through the Lombok builder, it carries an address, the SearchPatternType used to
 * match it and the list of participant fields to remove matching recipients from.
 */
package msh.app.lib.action.desc;

import java.io.Serial;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

import msh.app.lib.ParticipantType;
import msh.lib.base.SearchPatternType;

/**
 * Removes the recipients matching the address pattern from the given fields.
 */
@Getter
@Builder
public class RecipientRemoveActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 2311570865725830155L;

	private final String emailAddress;

	private final SearchPatternType matchUsing;

	private final List<ParticipantType> removeFrom;

	@Override
	public String getActionName() {
		return "Remove Recipient";
	}
}
