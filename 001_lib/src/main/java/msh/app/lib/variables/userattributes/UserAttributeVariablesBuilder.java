package msh.app.lib.variables.userattributes;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

import msh.app.lib.userattributes.UserAttributeType;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.variables.iface.IVariable;

/**
 * Turns a directory user into template variables: one per {@link UserAttributeType}, plus
 * {@code photoData} holding the photo.
 */
@UtilityClass
public class UserAttributeVariablesBuilder {

	public static List<IVariable> from(UserAttributes user) {
		final List<IVariable> variables = new ArrayList<>();
		for (UserAttributeType type : UserAttributeType.values()) {
			variables.add(new UserAttributeVariable(type.getPlaceholder(), type.valueFrom(user)));
		}
		variables.add(new UserAttributeVariable(UserAttributeVariable.PHOTO_DATA_PLACEHOLDER, user.photo()));
		return variables;
	}
}
