package msh.app.lib.userattributes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The directory attributes of a group, each with the placeholder name under which it is shown.
 */
@RequiredArgsConstructor
public enum GroupAttributeType {
	ID("id"),
	GROUP_MAIL("mail"),
	GROUP_NAME("name");

	@Getter
	private final String placeholder;
}
