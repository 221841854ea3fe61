/*
 * Writes one processed message through SqliteMessageLogger.flush into a migrated milter database,
 * then queries its two tables: the event row must hold the queue id, status, sender and subject,
 * and the trace table the formatted trace line.
 */
package msh.zr.store;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.sql.SQLException;

import javax.sql.DataSource;

import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.iface.MilterHandlerStatusType;
import msh.app.lib.log.MessageLogDto;
import msh.app.lib.log.MessageProcessingTrace;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The milter's message log: one event row and its trace per processed message. */
class SqliteMessageLoggerTest {

	@TempDir
	Path dir;

	@Test
	void flushWritesTheEventAndItsTrace() throws SQLException {
		DataSource milter = TestDatabases.milter(dir.resolve("milter.db"));
		var trace = new MessageProcessingTrace();
		trace.info("Rule %s applied", "R1");

		new SqliteMessageLogger(milter, dir.resolve("log")).flush(null,
				new MilterHandlerStatus(MilterHandlerStatusType.REJECT),
				new MessageLogDto("<m1@x>", "Q1", "ann@example.org", "bob@example.org", "Hello", null), trace, null);

		// The four columns are joined into one string, so a single query checks them all.
		assertThat(TestDatabases.query(milter, "SELECT queue_id || '|' || status || '|' || sender || '|' || subject"
				+ " FROM message_events")).isEqualTo("Q1|REJECT|ann@example.org|Hello");
		assertThat(TestDatabases.query(milter, "SELECT trace_text FROM message_event_trace")).contains("Rule R1 applied");
	}
}
