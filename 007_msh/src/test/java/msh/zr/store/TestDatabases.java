/*
 * Builds file-backed test databases by first migrating the file through a migration data source
 * and then returning a separate ordinary data source for the same file. It also gives raw-JDBC
 * helpers: execute runs update statements in order on one connection, and query returns a single
 * string. sampleSettings fills a migrated master database with one linked row set per settings
 * kind. The backup tests rely on the fixed ids of that set (t1, a1, g1, r1, c1, c2, x1, x2, s1,
 * d1, ar1).
 */
package msh.zr.store;

import java.nio.file.Path;
import java.sql.SQLException;

import javax.sql.DataSource;

/** Databases migrated as the programs migrate them, and plain SQL to fill and read them. */
public final class TestDatabases {

	/**
	 * Only static helpers live here, so the class is never instantiated.
	 */
	private TestDatabases() {
	}

	/**
	 * The master migrations must finish before the caller gets its data source, so tests can
	 * insert rows straight away. The migration source and the returned source are two different
	 * objects pointing at the same file.
	 */
	public static DataSource master(Path file) {
		ZrMigrations.migrateMaster(ZrDataSourceFactory.createForMigrations(file));
		return ZrDataSourceFactory.create(file);
	}

	/**
	 * Same two-step setup with the milter schema, which holds the threshold storage and log tables
	 * used by ThresholdsTest.
	 */
	public static DataSource milter(Path file) {
		ZrMigrations.migrateMilter(ZrDataSourceFactory.createForMigrations(file));
		return ZrDataSourceFactory.create(file);
	}

	/**
	 * All statements share one connection and one Statement and run in array order, so a later
	 * insert may refer to ids written by an earlier one. The first statement that fails throws
	 * SQLException and the ones after it are not run. With no statements, it only opens and closes
	 * a connection.
	 */
	public static void execute(DataSource dataSource, String... statements) throws SQLException {
		try (var connection = dataSource.getConnection(); var statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.executeUpdate(sql);
			}
		}
	}

	/** The first column of the first row. */
	public static String query(DataSource dataSource, String sql) throws SQLException {
		// Returns null when the query yields no row. Any column type is read through getString, so
		// a COUNT(*) of 4 comes back as "4", which is why callers compare against strings.
		try (var connection = dataSource.getConnection(); var statement = connection.createStatement();
			var rs = statement.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * One of each settings kind: a template, a stored attachment, a policy group whose rule has a
	 * condition, an exception, two actions (one adds the attachment) and a schedule, and a
	 * signature, a disclaimer and an autoresponder rule that use the template.
	 */
	public static void sampleSettings(DataSource master) throws SQLException {
		// Rows are inserted in an order where templates and attachments come before the rules that
		// reference them. Condition c1 (is_exception 0) is the rule's condition and c2
		// (is_exception 1) its exception; both are message-size. The stored attachment a1 is
		// referenced twice: by action x2's payload and by the autoresponder's attachments JSON.
		// The signature, disclaimer and autoresponder rules all point at template t1 through
		// template_id.
		execute(master,
			"INSERT INTO templates (id, name, type, html_content, text_content, embed_images_type, sort_order)"
				+ " VALUES ('t1', 'Greeting', 'IMPORTED', '<p>Hello</p>', 'Hello', 'DONT_EMBED', 0)",
			"INSERT INTO stored_attachments (id, name, file_name, content_type) VALUES ('a1', 'Terms', 'terms.pdf', 'application/pdf')",
			"INSERT INTO policy_rule_groups (id, active, name, sort_order, next_if_applied, next_if_not_applied)"
				+ " VALUES ('g1', 1, 'Main', 0, 1, 1)",
			"INSERT INTO policy_rules (id, group_id, active, name, sort_order, description, condition_match_mode,"
				+ " exception_match_mode, always_on, time_zone, next_if_applied, next_if_not_applied)"
				+ " VALUES ('r1', 'g1', 1, 'Big mail', 0, 'Tags big mail', 'any-met', 'all-met', 0, 'Europe/Berlin', 0, 1)",
			"INSERT INTO policy_rule_conditions (id, rule_id, condition_type, sort_order, is_exception)"
				+ " VALUES ('c1', 'r1', 'message-size', 0, 0), ('c2', 'r1', 'message-size', 0, 1)",
			"INSERT INTO policy_rule_condition_details (condition_id, type, payload) VALUES"
				+ " ('c1', 'message-size', '{\"value\":5,\"sizeUnit\":\"MB\",\"compareType\":\"GE\"}'),"
				+ " ('c2', 'message-size', '{\"value\":20,\"sizeUnit\":\"MB\",\"compareType\":\"GE\"}')",
			"INSERT INTO policy_rule_actions (id, rule_id, action_type, sort_order)"
				+ " VALUES ('x1', 'r1', 'add-header', 0), ('x2', 'r1', 'add-attachment', 1)",
			"INSERT INTO policy_rule_action_details (action_id, type, payload) VALUES"
				+ " ('x1', 'add-header', '{\"name\":\"X-Size\",\"value\":\"big\"}'),"
				+ " ('x2', 'add-attachment', '{\"attachmentId\":\"a1\"}')",
			"INSERT INTO policy_rule_schedule_entries (id, rule_id, sort_order, date_from, date_to, all_day, time_from,"
				+ " time_to, pattern, week_days) VALUES ('e1', 'r1', 0, '2025-01-01', '2025-12-31', 0, '08:00', '17:00',"
				+ " 'daily', 'MONDAY,FRIDAY')",
			"INSERT INTO signature_rules (id, active, name, sort_order, template_id, condition_match_mode,"
				+ " exception_match_mode, always_on, position_type, position_value)"
				+ " VALUES ('s1', 1, 'Signature', 0, 't1', 'all-met', 'all-met', 1, 'REGEX', '^--')",
			"INSERT INTO disclaimer_rules (id, active, name, sort_order, template_id, position, condition_match_mode,"
				+ " exception_match_mode, always_on, no_duplicates_enabled, no_duplicates_sensitivity)"
				+ " VALUES ('d1', 1, 'Disclaimer', 0, 't1', 'TOP', 'all-met', 'all-met', 1, 1, 80)",
			"INSERT INTO autoresponder_rules (id, active, name, sort_order, template_id, format, subject_use_type,"
				+ " subject_prepend, original_message_attach, sender_is_from, send_several, condition_match_mode,"
				+ " exception_match_mode, always_on, protection_enabled, protection_max, protection_interval,"
				+ " protection_per, attachments) VALUES ('ar1', 1, 'Away', 0, 't1', 'HTML', 'USE_ORIGINAL_SUBJECT',"
				+ " 'Re: ', 'DO_NOT_ATTACH_ORIGINAL', 'SENDER_IS_MESSAGE_RECIPIENT', 'SEND_SEVERAL', 'all-met',"
				+ " 'all-met', 1, 1, 3, 2, 'HOUR', '[{\"attachmentId\":\"a1\",\"filePath\":\"\"}]')",
			"INSERT INTO autoresponder_rule_headers (id, rule_id, name, value, sort_order)"
				+ " VALUES ('h1', 'ar1', 'X-Auto', 'yes', 0)");
	}
}
