/*
 * Carries the settings of a recipient condition, fixed at construction: the sender condition's
 * match fields, plus the address fields to look in and whether one or every recipient must match.
 */
package msh.app.lib.req.desc;

import java.io.Serial;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.MatchByType;
import msh.app.lib.ParticipantType;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

/**
 * Met when any one, or all, of the recipients in the chosen fields match, in the ways of
 * {@link MessageSenderReqDesc}.
 */
@Getter
@AllArgsConstructor
public class MessageRecipientReqDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 7183520964413785062L;

	private final MatchByType matchByType;

	private final String emailAddress;

	private final SearchPatternType searchPatternType;

	private final UserMatch userMatch;

	private final GroupMatch groupMatch;

	private final DomainMatch domainMatch;

	/**
	 * Stored as passed in, and clone shares the same list with the copy, so a change to it shows
	 * in both.
	 */
	private final List<ParticipantType> participantTypes;

	private final AnyOrAllType anyOrAllType;

	private final boolean matchAliases;

	@Override
	public MessageRecipientReqDesc clone() throws CloneNotSupportedException {
		// Shallow copy; the match records and the list are shared, not duplicated.
		return (MessageRecipientReqDesc) super.clone();
	}
}
