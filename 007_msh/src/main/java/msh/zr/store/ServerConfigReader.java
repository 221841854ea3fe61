/*
 * Builds a ServerConfig from two separate queries, each on its own connection: first the SMTP host
 * and port, then the diagnostic logging options. The diagnostic options are attached only when
 * their row exists. A missing server_config row leaves host and port at the builder's defaults. A
 * SQLException from either query surfaces as SettingsReadException.
 */
package msh.zr.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.ServerConfig;

/**
 * Reads the SMTP connection and diagnostic logging settings from the {@code server_config}
 * and {@code diagnostic_logging_settings} singleton rows.
 */
@Slf4j
@RequiredArgsConstructor
public class ServerConfigReader {

	static final String DEFAULT_ID = "default";

	private final DataSource dataSource;

	public ServerConfig read() {
		ServerConfig.ServerConfigBuilder builder = ServerConfig.builder();

		String sql = "SELECT smtp_host, smtp_port FROM server_config WHERE id = ?";
		try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, DEFAULT_ID);
			try (ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					// JDBC getInt returns 0 when smtp_port is SQL NULL, so a null port is set as 0
					// rather than left unset.
					builder.smtpHost(rs.getString("smtp_host")).smtpPort(rs.getInt("smtp_port"));
				}
			}
		} catch (SQLException e) {
			throw new SettingsReadException(e);
		}

		// Runs after the first connection is closed, so the two reads share no transaction and a
		// write between them can be seen by one read and not the other.
		readDiagnosticLogsConfig().ifPresent(builder::diagnosticLogsConfig);

		return builder.build();
	}

	private Optional<DiagnosticLogsConfig> readDiagnosticLogsConfig() {
		String sql = "SELECT diagnostics_enabled, logs_old, store_only_errors,"
			+ " filter_by_sender_email, filter_sender_email,"
			+ " filter_by_subject_word, filter_subject_word, dump_messages_enabled"
			+ " FROM diagnostic_logging_settings WHERE id = ?";
		try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, DEFAULT_ID);
			try (ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					// NULL in the boolean and integer columns maps to false and 0, while the two
					// filter text columns keep NULL as null.
					return Optional.of(DiagnosticLogsConfig.builder()
						.diagnosticsEnabled(rs.getBoolean("diagnostics_enabled"))
						.logsOld(rs.getInt("logs_old"))
						.storeOnlyErrors(rs.getBoolean("store_only_errors"))
						.filterBySenderEmail(rs.getBoolean("filter_by_sender_email"))
						.filterSenderEmail(rs.getString("filter_sender_email"))
						.filterBySubjectWord(rs.getBoolean("filter_by_subject_word"))
						.filterSubjectWord(rs.getString("filter_subject_word"))
						.dumpMessagesEnabled(rs.getBoolean("dump_messages_enabled"))
						.build());
				}
			}
		} catch (SQLException e) {
			throw new SettingsReadException(e);
		}

		// Empty when no row matches, so read never calls diagnosticLogsConfig and the builder's
		// default for that field applies.
		return Optional.empty();
	}

}
