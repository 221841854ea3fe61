package msh.zr.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import msh.zr.core.node.SettingsVersion;

/**
 * Reads and writes the settings-version marker: a single row in the table {@code settings_version}
 * (id = 1) holding the master id and the version number.
 *
 * <p>A missing row is reported as {@link SQLException}.
 */
@UtilityClass
public class SettingsVersionStore {

	/**
	 * Opens and closes its own connection. The Connection overload leaves closing to the caller,
	 * so it can run inside the caller's transaction.
	 */
	public SettingsVersion read(DataSource dataSource) throws SQLException {
		try (Connection connection = dataSource.getConnection()) {
			return read(connection);
		}
	}

	public SettingsVersion read(Connection connection) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
			"SELECT master_id, version FROM settings_version WHERE id = 1");
			ResultSet rows = statement.executeQuery()) {
			if (!rows.next()) {
				throw new SQLException("The settings_version row is missing.");
			}
			// Columns are read by position: 1 is master_id, 2 is version. A NULL version reads as
			// 0.
			return new SettingsVersion(rows.getString(1), rows.getLong(2));
		}
	}

	public void write(DataSource dataSource, SettingsVersion version) throws SQLException {
		try (Connection connection = dataSource.getConnection()) {
			write(connection, version);
		}
	}

	public void write(Connection connection, SettingsVersion version) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(
			"UPDATE settings_version SET master_id = ?, version = ? WHERE id = 1")) {
			statement.setString(1, version.masterId());
			statement.setLong(2, version.version());
			// When the row is missing, nothing is written and no exception is raised, whereas read
			// throws.
			statement.executeUpdate();
		}
	}
}
