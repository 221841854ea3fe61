/*
 * Checks that users and groups match an address through their aliases only when the boolean flag
 * is true, while a user's primary email matches regardless of the flag and letter case.
 */
package msh.app.lib.userattributes;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

class UsersAttributesListTest {

	private final UserAttributes anna = UserAttributes.builder()
			.id("u1").email("anna@example.com").aliases(List.of("a@example.com")).build();

	@Test
	void usersAndGroupMembersAreFoundByAliasOnlyWhenAliasesCount() {
		UsersAttributesList users = new UsersAttributesList(List.of(anna));
		// The upper-case local part still finds the user, so primary emails compare without case.
		assertThat(users.findByAddress("ANNA@example.com", false)).contains(anna);
		assertThat(users.findByAddress("a@example.com", false)).isEmpty();
		assertThat(users.findByAddress("a@example.com", true)).contains(anna);

		GroupAttributes group = new GroupAttributes("g1", "team@example.com", "Team", List.of("a@example.com"),
				List.of("staff@example.com"));
		assertThat(group.hasMember(anna, false)).isFalse();
		// Membership here comes through the user's alias listed in the group.
		assertThat(group.hasMember(anna, true)).isTrue();
		assertThat(group.isAddressed("staff@example.com", false)).isFalse();
		assertThat(group.isAddressed("staff@example.com", true)).isTrue();
	}
}
