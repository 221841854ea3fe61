package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import msh.app.lib.ParticipantType;
import msh.app.lib.action.desc.RecipientRemoveActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.lib.base.SearchPatternType;

/**
 * Holds a rule action that removes a recipient address from chosen recipient fields. It builds
 * display text from participant labels and produces a RecipientRemoveActionDesc through its
 * builder.
 */
public record RemoveRecipientActionItem(String emailAddress, SearchPatternType matchUsing,
		List<ParticipantType> removeFrom) implements PolicyRuleActionData {

	/**
	 * Matching defaults to EXACT. A null or empty removeFrom becomes TO, CC and BCC. Otherwise
	 * List.copyOf stores an unmodifiable copy, so later changes to the caller's list are not seen,
	 * and a null element makes it throw NullPointerException.
	 */
	@JsonCreator
	public RemoveRecipientActionItem(
			@JsonProperty("emailAddress") String emailAddress,
			@JsonProperty("matchUsing") SearchPatternType matchUsing,
			@JsonProperty("removeFrom") List<ParticipantType> removeFrom) {
		this.emailAddress = Objects.isNull(emailAddress) ? "" : emailAddress;
		this.matchUsing = Objects.isNull(matchUsing) ? SearchPatternType.EXACT : matchUsing;
		this.removeFrom = Objects.isNull(removeFrom) || removeFrom.isEmpty()
				? List.of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC)
				: List.copyOf(removeFrom);
	}

	@Override
	public String getDisplayName() {
		return "Remove recipient %s: %s [%s]"
				.formatted(formatRemoveFrom(removeFrom), emailAddress, matchUsing.toStringDisplayable());
	}

	@Override
	public IActionDesc toMilterDesc() {
		return RecipientRemoveActionDesc.builder()
				.emailAddress(emailAddress)
				.matchUsing(matchUsing != null ? matchUsing : SearchPatternType.EXACT)
				.removeFrom(removeFrom != null && !removeFrom.isEmpty() ? removeFrom
						: List.of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC))
				.build();
	}

	/**
	 * Turns each type into text with AddRecipientActionItem.participantLabel and joins the results
	 * with ", ". A null or empty list gives "".
	 */
	private static String formatRemoveFrom(List<ParticipantType> types) {
		if (types == null || types.isEmpty())
			return "";
		return types.stream()
				.map(AddRecipientActionItem::participantLabel)
				.reduce((a, b) -> a + ", " + b)
				.orElse("");
	}
}
