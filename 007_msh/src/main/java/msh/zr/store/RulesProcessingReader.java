/*
 * Loads the single rules processing row keyed by a fixed id and turns it into a
 * RulesProcessingConfig. Each read opens its own connection and maps columns through toConfig. Any
 * SQLException becomes the unchecked SettingsReadException, so callers need not declare it. The
 * two text timestamp columns pass through parseDateTime, which turns blank or unparsable text into
 * null fields instead of aborting the read.
 */
package msh.zr.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.settings.RulesProcessingConfig;

/**
 * Reads the rules processing switches from the {@code rules_processing_settings} singleton row,
 * mapped onto a {@link RulesProcessingConfig}. When the row is absent, every switch defaults to enabled.
 */
@Slf4j
@RequiredArgsConstructor
public class RulesProcessingReader {

	static final String DEFAULT_ID = "default";

	private final DataSource dataSource;

	public RulesProcessingConfig read() {
		String sql = "SELECT enabled, policy_enabled, autoresponder_enabled, signature_enabled,"
			+ " disclaimer_enabled, suspended_until, note, changed_by, changed_at"
			+ " FROM rules_processing_settings WHERE id = ?";
		// Try-with-resources closes the connection and statement on every path, including the
		// early return from inside the result-set block.
		try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, DEFAULT_ID);
			try (ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					return toConfig(rs);
				}
			}
		} catch (SQLException e) {
			throw new SettingsReadException(e);
		}
		// Reached only when the query matched no row; a SQL failure never gets here because it is
		// rethrown above.
		return RulesProcessingConfig.allEnabled();
	}

	/**
	 * Columns are read by name, so their order in the SELECT does not matter. JDBC getBoolean
	 * yields false for a SQL NULL, so a null switch reads as disabled, not enabled.
	 */
	private static RulesProcessingConfig toConfig(ResultSet rs) throws SQLException {
		return RulesProcessingConfig.builder()
			.enabled(rs.getBoolean("enabled"))
			.policyRulesEnabled(rs.getBoolean("policy_enabled"))
			.autoresponderRulesEnabled(rs.getBoolean("autoresponder_enabled"))
			.signatureRulesEnabled(rs.getBoolean("signature_enabled"))
			.disclaimerRulesEnabled(rs.getBoolean("disclaimer_enabled"))
			.suspendedUntil(parseDateTime(rs.getString("suspended_until")).orElse(null))
			.note(rs.getString("note"))
			.changedBy(rs.getString("changed_by"))
			.changedAt(parseDateTime(rs.getString("changed_at")).orElse(null))
			.build();
	}

	/**
	 * Parses an ISO-8601 date-time.
	 * Returns empty for a missing or malformed value instead of failing the whole read.
	 */
	public static Optional<ZonedDateTime> parseDateTime(String value) {
		// A null or whitespace-only value becomes empty before any parse is tried, and surrounding
		// spaces are stripped so padded text still parses.
		return Optional.ofNullable(value)
			.map(String::strip)
			.filter(text -> !text.isEmpty())
			.flatMap(RulesProcessingReader::tryParse);
	}

	private static Optional<ZonedDateTime> tryParse(String value) {
		try {
			// ZonedDateTime.parse needs an offset or zone in the text; a value without one fails
			// here and is logged rather than thrown.
			return Optional.of(ZonedDateTime.parse(value));
		} catch (DateTimeParseException e) {
			log.warn("Ignoring invalid date-time '{}' in rules_processing_settings", value);
			return Optional.empty();
		}
	}
}
