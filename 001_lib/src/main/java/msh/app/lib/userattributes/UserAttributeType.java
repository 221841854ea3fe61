/*
 * Maps each user-attribute placeholder name to the UserAttributes accessor that supplies its
 * value. Callers can loop over the constants, match on getPlaceholder, and call valueFrom with a
 * user. Every constant reads a String component, and aliases has no constant.
 */
package msh.app.lib.userattributes;

import java.util.function.Function;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The directory attributes of a user that templates take as variables, each with its placeholder
 * (written {@code {firstName}} in a template) and its value in {@link UserAttributes}.
 */
@RequiredArgsConstructor
public enum UserAttributeType {
	ID("id", UserAttributes::id),
	MAIL("mail", UserAttributes::email),
	FIRST_NAME("firstName", UserAttributes::firstName),
	LAST_NAME("lastName", UserAttributes::lastName),
	DISPLAY_NAME("displayName", UserAttributes::displayName),
	NOTES("notes", UserAttributes::notes),
	PHONE_NUMBER("phoneNumber", UserAttributes::phoneNumber),
	MOBILE_NUMBER("mobileNumber", UserAttributes::mobileNumber),
	STREET_ADDRESS("streetAddress", UserAttributes::streetAddress),
	CITY("city", UserAttributes::city),
	POSTAL_CODE("postalCode", UserAttributes::postalCode),
	COUNTRY("country", UserAttributes::country),
	JOB_TITLE("jobTitle", UserAttributes::jobTitle),
	DEPARTMENT("department", UserAttributes::department),
	COMPANY("company", UserAttributes::company),
	MIDDLE_INITIAL("middleInitial", UserAttributes::middleInitial),
	DESCRIPTION("description", UserAttributes::description),
	HOME_PHONE("homePhone", UserAttributes::homePhone),
	PAGER("pager", UserAttributes::pager),
	FAX_NUMBER("faxNumber", UserAttributes::faxNumber),
	OFFICE("office", UserAttributes::office),
	STATE("state", UserAttributes::state),
	PHOTO("photo", UserAttributes::photo);

	@Getter
	private final String placeholder;

	/**
	 * The function is kept private, so valueFrom is the only way to read a value.
	 */
	private final Function<UserAttributes, String> value;

	/**
	 * Returns the component as it is stored, null included. For example,
	 * PHONE_NUMBER.valueFrom(user) equals user.phoneNumber(), and a null user throws from the
	 * accessor call.
	 */
	public String valueFrom(UserAttributes user) {
		return value.apply(user);
	}
}
