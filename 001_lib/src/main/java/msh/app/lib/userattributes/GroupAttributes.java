package msh.app.lib.userattributes;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A directory group; memberIds holds the email addresses of its members.
 */
public record GroupAttributes(String id, String email, String name, List<String> memberIds, List<String> aliases)
		implements Serializable {

	/**
	 * The address is the group's own email, or with includeAliases one of its aliases, ignoring
	 * case.
	 */
	public boolean isAddressed(String address, boolean includeAliases) {
		return UserAttributes.matches(email, aliases, address, includeAliases);
	}

	/**
	 * The user is a member when a member address is the user's email or, with includeAliases, one
	 * of the user's aliases.
	 */
	public boolean hasMember(UserAttributes user, boolean includeAliases) {
		return Objects.nonNull(memberIds)
				&& memberIds.stream().anyMatch(member -> user.isAddressed(member, includeAliases));
	}
}
