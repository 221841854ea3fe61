/*
 * Decides whether a message's recipients meet a condition, using one of five match types chosen in
 * the description: group membership, group address, directory user id, email address pattern, or
 * domain. Each branch reads the recipients in the configured participant fields, counts how many
 * match, and passes the count to anyOrAllMatched, which asks for at least one or for every
 * recipient. Each matching address is also put into the MultiRecipientsMapDesc held in the
 * context, when there is one, under the MessageRecipientReqDesc key. User and group lookups go
 * through the DirectoryServiceCacheQueryService taken from the context.
 */
package msh.app.lib.req;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.Message;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantType;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.req.desc.GroupMatch;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.UserMatch;
import msh.app.lib.req.iface.ReqBase;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.SearchPatternType;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;

public class MessageRecipientReq extends ReqBase<MessageRecipientReqDesc> {

	private final Message message;
	private final IContext context;

	public MessageRecipientReq(IContext ctx, Message message) {
		super(ctx);
		this.context = ctx;
		this.message = message;
	}

	@Override
	public boolean proceed(MessageRecipientReqDesc desc) {
		info("Recipient requirement.");

		// The switch expression has no default, so every match type must have a branch here.
		return switch (desc.getMatchByType()) {
		case GROUP -> proceedByGroup(desc);
		case GROUP_ADDRESS -> proceedByGroupAddress(desc);
		case USER -> proceedByUser(desc);
		case EMAIL -> proceedByEmailAddress(desc);
		case DOMAIN -> proceedByDomain(desc);
		};
	}

	/**
	 * Turns enum names into display text, for example a constant named CC becomes Cc, and several
	 * become "To, Cc".
	 */
	private String mapParticipantTypesToString(List<ParticipantType> field) {
		return field.stream().
						map(p -> p.name().charAt(0) + p.name().substring(1).toLowerCase()).
						collect(Collectors.joining(", "));
	}

	private boolean proceedByDomain(MessageRecipientReqDesc desc) {
		info("Match by in domain.");

		var participantTypes = desc.getParticipantTypes();
		info("Searching in [%s] field.", mapParticipantTypesToString(participantTypes));
		
		List<Participant> recipients = message.getRecipients(participantTypes).stream().toList();
		int matchCount = 0;
			
		for (Participant recip : recipients) {

			String recipientEmailAddress = recip.mailAddress().getAddress();
			String recipientDomain = recip.mailAddress().getDomain();
			String recipientDomainReq = desc.getDomainMatch().name();

			info("Trying to match [%s] with [%s]", recipientDomain, recipientDomainReq);

			// Domains are compared ignoring letter case, against the name of the configured domain
			// match.
			if (StringHelper.equalsIgnoreCase(recipientDomain, recipientDomainReq)) {

				info("Match.");
				matchCount++;
				updateMultiRecipientsMap(recipientEmailAddress);

			} else if (matchCount == 0) {
				info("Not match.");
			}
		}

		return anyOrAllMatched(desc.getAnyOrAllType(), matchCount, recipients.size());
	}

	/**
	 * With 3 recipients and 2 matches, ALL gives false and ANY gives true. With no recipients, ALL
	 * compares 0 with 0 and gives true, while ANY gives false.
	 */
	private boolean anyOrAllMatched(AnyOrAllType anyOrAllType, int matchCount, int numOfRecipients) {
		return switch(anyOrAllType) {
		case ALL -> {
			boolean result = (matchCount == numOfRecipients);
			info("All recipients %s. Actually matched (%d) Count (%d)", result ? "matched" : "not matched",
					matchCount, numOfRecipients);
			yield result; 
		}
		case ANY -> {
			info("At least one recipient %s. Actually matched (%d)", matchCount > 0 ? "matched" : "not matched",
					matchCount);
			yield matchCount > 0;
		}
		};
	}

	public boolean proceedByEmailAddress(MessageRecipientReqDesc desc) {
		info("Match by email address.");

		List<ParticipantType> searchField = desc.getParticipantTypes();
		info(String.format("Searching in [%s] field.", mapParticipantTypesToString(searchField)));
		List<Participant> recipients = message.getRecipients(searchField).stream().toList();

			int matchCount = 0;
			for (Participant recip : recipients) {

				String recipientEmailAddress = recip.mailAddress().getAddress();
				String recipientEmailPattern = desc.getEmailAddress();
				SearchPatternType searchPatternType = desc.getSearchPatternType();
						
				info(String.format("Trying to match [%s] with [%s] using [%s] pattern.", recipientEmailPattern, recipientEmailAddress, searchPatternType));
						
				String[] recipientEmailPatternSplitted = recipientEmailPattern.split(";");
						
				for (String singleRecipientEmailPattern : recipientEmailPatternSplitted) {
							
					// Each pattern is applied with matchWithStartEnd in the configured pattern
					// type.
					if (RegexHelper.matchWithStartEnd(searchPatternType, recipientEmailAddress, singleRecipientEmailPattern)) {
						info("Match: [%s]", singleRecipientEmailPattern);
						matchCount++;
						updateMultiRecipientsMap(recipientEmailAddress);
						// Count each recipient once, even when several patterns match it.
						break;
					} else {
						info("Not match: [%s]", singleRecipientEmailPattern);
					}
				}
			}

		return anyOrAllMatched(desc.getAnyOrAllType(), matchCount, recipients.size());
	}

	public boolean proceedByUser(MessageRecipientReqDesc desc) {
		info("Match by user.");
		
		UserMatch user = desc.getUserMatch();
		String conditionId = user.id();
		
		List<ParticipantType> searchField = desc.getParticipantTypes();
		info(String.format("Searching in [%s] field.", mapParticipantTypesToString(searchField)));
		List<Participant> recipients = message.getRecipients(searchField).stream().toList();
		info("Number of recipients: [%d]", recipients.size());

		var userAttributesQueryService = context.getAs(DirectoryServiceCacheQueryService.class);
		UsersAttributesList usersWithAttributes = userAttributesQueryService.getUsersAttributesList();
		// An empty directory gives false at once, whatever ANY or ALL asks for.
		if (usersWithAttributes.isEmpty()) {
			info("No users attributes found.");
			return false;
		}

		info("Aliases %s.", desc.isMatchAliases()? "included" : "excluded");

		int matchCount = 0;

		for (Participant recipient : recipients) {

			String recipientEmailAddress = recipient.mailAddress().getAddress();

			info("Recipient email address [%s]", recipientEmailAddress);

			Optional<UserAttributes> recipientUserOpt = usersWithAttributes.findByAddress(recipientEmailAddress, desc.isMatchAliases());

			// A recipient with no directory user counts as a non-match, so an ALL condition fails.
			if (recipientUserOpt.isEmpty()) {
				info("No user found.");
				continue;
			}

			UserAttributes recipientUser = recipientUserOpt.get();
			String recipientUserId = recipientUser.id();

			info("Trying to match user id [%s] with [%s].", recipientUserId, conditionId);

			// User ids are compared ignoring letter case.
			if (StringHelper.equalsIgnoreCase(recipientUserId, conditionId)) {
				info("Match.");

				matchCount++;
				updateMultiRecipientsMap(recipientEmailAddress);
			} else {
				info("Not match.");
			}

		}

		return anyOrAllMatched(desc.getAnyOrAllType(), matchCount, recipients.size());
	}

	public boolean proceedByGroupAddress(MessageRecipientReqDesc desc) {
		info("Match by group address.");
		
		var userAttributesService = context.getAs(DirectoryServiceCacheQueryService.class);
		GroupMatch group = desc.getGroupMatch();

		List<ParticipantType> searchField = desc.getParticipantTypes();
		info(String.format("Searching in [%s] field.", mapParticipantTypesToString(searchField)));

		info("Aliases %s.", desc.isMatchAliases()? "included" : "excluded");

		List<Participant> recipients = message.getRecipients(searchField).stream().toList();

		// The group is looked up once, by id ignoring case, before the recipients are checked.
		Optional<GroupAttributes> groupAttributesOpt = userAttributesService.getGroupAttributesList().stream()
				.filter(g -> g.id().equalsIgnoreCase(group.id())).findFirst();

		if (groupAttributesOpt.isEmpty()) {
			info("Group [%s][%s] not found in the directory.", group.name(), group.id());
			// A group that is not found counts as zero matches, so ANY fails and ALL holds only
			// when there are no recipients.
			return anyOrAllMatched(desc.getAnyOrAllType(), 0, recipients.size());
		}

		GroupAttributes groupAttributes = groupAttributesOpt.get();

		int matchCount = 0;

		for (Participant recipient : recipients) {

			String recipientEmailAddress = recipient.mailAddress().getAddress();

			info("Checking if [%s] is the group [%s][%s]", recipientEmailAddress, groupAttributes.name(), groupAttributes.email());
				
			// With aliases included, an alias of the group address also counts as addressing the
			// group.
			if (groupAttributes.isAddressed(recipientEmailAddress, desc.isMatchAliases())) {
				info("Match.");

				matchCount++;
				updateMultiRecipientsMap(recipientEmailAddress);
			} else {
				info("Not match.");
			}
		}

		return anyOrAllMatched(desc.getAnyOrAllType(), matchCount, recipients.size());
	}

	public boolean proceedByGroup(MessageRecipientReqDesc desc) {
		info("Match by in group.");

		var userAttributesService = context.getAs(DirectoryServiceCacheQueryService.class);
		GroupMatch group = desc.getGroupMatch();

		List<ParticipantType> searchField = desc.getParticipantTypes();
		info(String.format("Searching in [%s] field.", mapParticipantTypesToString(searchField)));
		List<Participant> recipients = message.getRecipients(searchField).stream().toList();

		info("Aliases %s.", desc.isMatchAliases()? "included" : "excluded");

		int matchCount = 0;

		for (Participant recipient : recipients) {

			String recipientEmailAddress = recipient.mailAddress().getAddress();

			info("Checking if [%s] is in groups [%s][%s]", recipientEmailAddress, group.name(), group.id());

			Optional<UserAttributes> userOpt = userAttributesService.getUsersAttributesList()
					.findByAddress(recipientEmailAddress, desc.isMatchAliases());

			// A recipient without a directory user counts as a non-match and is not looked up in
			// the group.
			if (userOpt.isEmpty()) {
				info("No user found for recipient email.");
				continue;
			}
				
			UserAttributes user = userOpt.get();

			// The group list is searched again for each recipient; a group that is not found gives
			// false through orElse, so found is never null.
			Boolean found = userAttributesService.getGroupAttributesList().stream()
					.filter(g -> g.id().equalsIgnoreCase(group.id())).findFirst()
					.map(g -> g.hasMember(user, desc.isMatchAliases())).orElse(false);

			if (found) {

				info("Found.");
				matchCount++;
				updateMultiRecipientsMap(recipientEmailAddress);

			} else {
				info("Not Found.");
			}
		}

		return anyOrAllMatched(desc.getAnyOrAllType(), matchCount, recipients.size());
	}

	/**
	 * Does nothing when the context holds no MultiRecipientsMapDesc; otherwise the address is
	 * added under the MessageRecipientReqDesc class key.
	 */
	private void updateMultiRecipientsMap(String email) {
		Optional.ofNullable(context.get(MultiRecipientsMapDesc.class)).
			map(MultiRecipientsMapDesc.class::cast).
			ifPresent(multi -> multi.put(MessageRecipientReqDesc.class, email));
	}

}
