package msh.app.lib.userattributes;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

public class UsersAttributesList extends ArrayList<UserAttributes> {

	@Serial
	private static final long serialVersionUID = -2390518312744512006L;

	public UsersAttributesList() {
		super();
	}

	public UsersAttributesList(Collection<UserAttributes> users) {
		super(users);
	}

	/**
	 * The first user that the address belongs to, by email or, with includeAliases, by alias.
	 */
	public Optional<UserAttributes> findByAddress(String address, boolean includeAliases) {
		return stream().filter(user -> user.isAddressed(address, includeAliases)).findFirst();
	}
}
