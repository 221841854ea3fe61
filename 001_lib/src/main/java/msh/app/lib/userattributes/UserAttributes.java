package msh.app.lib.userattributes;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.Builder;

/**
 * A directory user with the attributes that templates and rules use.
 */
@Builder
public record UserAttributes(String id, String email, String firstName, String lastName, String displayName,
		String notes, String phoneNumber, String mobileNumber, String streetAddress, String city, String postalCode,
		String country, String jobTitle, String department, String company, String middleInitial, String description,
		String homePhone, String pager, String faxNumber, String office, String state, List<String> aliases,
		String photo) implements Serializable {

	/**
	 * The address is the user's email, or with includeAliases one of the aliases, ignoring case.
	 */
	public boolean isAddressed(String address, boolean includeAliases) {
		return matches(email, aliases, address, includeAliases);
	}

	static boolean matches(String email, List<String> aliases, String address, boolean includeAliases) {
		if (Objects.isNull(address)) {
			return false;
		}
		if (address.equalsIgnoreCase(email)) {
			return true;
		}
		return includeAliases && Objects.nonNull(aliases) && aliases.stream().anyMatch(address::equalsIgnoreCase);
	}
}
