package msh.lib.base;

import lombok.AllArgsConstructor;
import lombok.Getter;
import msh.lib.base.iface.IUserCredentials;

/**
 * Login and password of a user
 *
 */
@Getter
@AllArgsConstructor
public class UserCredentials implements IUserCredentials {

	private final String login;

	private final String password;
}
