package msh.zr.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

/**
 * The application users in the {@code app_users} table. Besides the existence check the repository
 * only changes the stored password hash; it never creates, deletes or renames anything.
 */
@RequiredArgsConstructor
public class SqliteAppUsersRepository {

	private static final String EXISTS = "SELECT 1 FROM app_users WHERE username = ?";
	private static final String UPDATE_HASH = "UPDATE app_users SET password_hash = ? WHERE username = ?";

	private final DataSource dataSource;

	/**
	 * Returns whether a user with the given username exists.
	 */
	public boolean exists(String username) throws SQLException {
		try (Connection connection = dataSource.getConnection();
			PreparedStatement statement = connection.prepareStatement(EXISTS)) {
			statement.setString(1, username);
			try (ResultSet rs = statement.executeQuery()) {
				// True when at least one row matches. Case sensitivity of the username match
				// follows the column's collation.
				return rs.next();
			}
		}
	}

	/**
	 * Replaces the hash of an existing user. Returns whether exactly one row was updated.
	 */
	public boolean updatePasswordHash(String username, String passwordHash) throws SQLException {
		try (Connection connection = dataSource.getConnection();
			PreparedStatement statement = connection.prepareStatement(UPDATE_HASH)) {
			statement.setString(1, passwordHash);
			statement.setString(2, username);
			// No such user gives 0 and false. If several rows share the username, all are updated
			// yet false is returned.
			return statement.executeUpdate() == 1;
		}
	}
}
