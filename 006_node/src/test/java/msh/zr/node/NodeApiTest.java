/*
 * Starts the node once for the whole class through its main() on a temporary install dir, with a
 * migrated milter database, sample events, a stored body and threshold entries put in place first,
 * and then calls its REST API over plain HTTP. The static fields filled in start() (the context,
 * the base URL, the bearer token and a JdbcTemplate on the node's own data source) are shared by
 * every test, so the node database keeps whatever an earlier test imported. The helpers build
 * authorized requests, assert the status and parse answers, and snapshot() exports a master
 * database and puts it to the node.
 */
package msh.zr.node;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;

import javax.sql.DataSource;

import msh.zr.core.ZrApp;
import msh.zr.core.node.EventDetail;
import msh.zr.core.node.EventItem;
import msh.zr.core.node.LicenseFiles;
import msh.zr.core.node.NodeProblem;
import msh.zr.core.node.NodeStatus;
import msh.zr.core.node.RemoteThresholdValue;
import msh.zr.core.node.RemoteThresholdValues;
import msh.zr.core.node.SettingsVersion;
import msh.zr.core.node.ThresholdValue;
import msh.zr.core.node.ThresholdValues;
import msh.zr.node.config.NodeConfig;
import msh.zr.store.SettingsVersionStore;
import msh.zr.store.StoreObjectMapper;
import msh.zr.store.ZrDataSourceFactory;
import msh.zr.store.ZrMigrations;
import msh.zr.store.backup.BackupDatabases;
import msh.zr.store.backup.BackupExporter;
import msh.zr.store.backup.BackupSection;
import msh.zr.store.thresholds.SqliteRemoteThresholdCounts;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The node API as the web admin calls it: the node started by its main() on an install dir, the
 * answers read with the store's mapper, as NodeClient reads them.
 */
class NodeApiTest {

	/**
	 * Used both to write request bodies and to read answers; it ignores unknown properties, so
	 * extra fields in an answer do not fail a read.
	 */
	private static final ObjectMapper MAPPER = StoreObjectMapper.create();
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/**
	 * Static, so the one directory is made before start() runs and serves as the node's install
	 * dir for every test of the class.
	 */
	@TempDir
	static Path install;

	/**
	 * Caught by the run listener in start(), because main() does not return the context; stop()
	 * closes it.
	 */
	private static ConfigurableApplicationContext context;
	private static String base;
	/**
	 * Read from the etc/node.token file found in the install dir after start, and sent by
	 * request() as a bearer token.
	 */
	private static String token;
	/**
	 * Reads the node's own settings database directly, to check what an import or a PUT left
	 * there.
	 */
	private static JdbcTemplate node;

	@BeforeAll
	static void start() throws Exception {
		// The milter database is made and migrated before the node starts, so the node finds it in
		// place and status reports it present.
		JdbcTemplate milter = new JdbcTemplate(migrated(install.resolve("etc/msh-zr-milter.db"), false));
		// Values are positional and must follow the migrated column order. Events 2 and 3 share
		// time 2000, to test paging among equal times; subjects '50% off' and '500 off' differ
		// only where the '%' stands; only event 1 has a body path.
		milter.update("INSERT INTO message_events VALUES (1, 1000, 'info', 'M1', 'Q1', 5, 'ACCEPT', 'a@x.org',"
				+ " 'b@y.org', '50% off', 'bodies/1.eml', NULL), (2, 2000, 'info', 'M2', 'Q2', 6, 'ACCEPT', 'c@x.org',"
				+ " 'd@y.org', '500 off', NULL, NULL), (3, 2000, 'warn', 'M3', 'Q3', 7, 'ACCEPT', 'e@x.org', 'f@y.org',"
				+ " 'hello', NULL, NULL)");
		// The trace of event 1, read back by the event detail.
		milter.update("INSERT INTO message_event_trace VALUES (1, 'rule applied')");
		// Three entries, so that a page of two leaves one for the cursor.
		milter.update("INSERT INTO threshold_log (entry_id, value, window_seconds) VALUES ('e1', 10, 60),"
				+ " ('e2', 20, 60), ('e3', 30, 60)");
		Files.createDirectories(install.resolve("var/log/bodies"));
		// The body file that event 1's path 'bodies/1.eml' leads to under var/log.
		Files.writeString(install.resolve("var/log/bodies/1.eml"), "Subject: 50% off\r\n\r\nbody\r\n");

		// The hook adds a listener to the application that main() builds inside the lambda, and
		// started() hands over its context once the node is up.
		SpringApplication.withHook(application -> new SpringApplicationRunListener() {
			@Override
			public void started(ConfigurableApplicationContext started, Duration timeTaken) {
				context = started;
			}
		}, () -> {
			// Port 0 lets the server pick a free port, read back from local.server.port; with SSL
			// off the tests can use plain http.
			NodeApplication.main(new String[] { "--msh.zr.install.dir=" + install, "--server.port=0",
					"--msh.zr.node.ssl.enabled=false" });
			return null;
		});
		base = "http://localhost:" + context.getEnvironment().getProperty("local.server.port");
		// trim() drops a trailing newline in the file.
		token = Files.readString(install.resolve("etc/node.token")).trim();
		node = new JdbcTemplate(context.getBean(NodeConfig.NODE_DATA_SOURCE, DataSource.class));
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void statusReportsTheNode() throws Exception {
		NodeStatus status = MAPPER.readValue(call(request("/api/status").GET(), 200), NodeStatus.class);

		assertThat(status.version()).isEqualTo(ZrApp.version().toString(3));
		// The milter port the node reports when none is given at start.
		assertThat(status.milterPort()).isEqualTo(7080);
		assertThat(status.milterDatabasePresent()).isTrue();
		assertThat(status.settingsVersion()).isEqualTo(SettingsVersionStore.read(node.getDataSource()));
		// SSL is off for this node, and status then carries an empty fingerprint.
		assertThat(status.certificateFingerprint()).isEmpty();
	}

	@Test
	void snapshotReplacesTheNodeSettings() throws Exception {
		// A master database of its own, next to the node's install files.
		DataSource master = migrated(install.resolve("master/msh-zr-master.db"), true);
		JdbcTemplate masterSql = new JdbcTemplate(master);

		// A change to the master also raises its settings version, which the node must take over
		// with the snapshot.
		masterSql.update(group("a", "Group A"));
		snapshot(master, 200);
		assertThat(node.queryForList("SELECT name FROM policy_rule_groups", String.class)).containsExactly("Group A");
		assertThat(SettingsVersionStore.read(node.getDataSource())).isEqualTo(SettingsVersionStore.read(master));

		// A second snapshot with only Group B must replace the first, not merge with it: Group A
		// is gone afterwards.
		masterSql.update("DELETE FROM policy_rule_groups");
		masterSql.update(group("b", "Group B"));
		snapshot(master, 200);
		assertThat(node.queryForList("SELECT name FROM policy_rule_groups", String.class)).containsExactly("Group B");
		assertThat(SettingsVersionStore.read(node.getDataSource())).isEqualTo(SettingsVersionStore.read(master));
	}

	@Test
	void licenseFilesAreWrittenAndChangeTheChecksum() throws Exception {
		// The id is sent with spaces around it; the file holds "LIC-1", so the node trims it
		// before writing.
		call(request("/api/license").header("Content-Type", "application/json").PUT(json(
				new LicenseFiles(" LIC-1 ", "KEY-1"))), 204);

		assertThat(Files.readString(install.resolve("etc/license.id"))).isEqualTo("LIC-1");
		assertThat(Files.readString(install.resolve("etc/license.key"))).isEqualTo("KEY-1");
		NodeStatus status = MAPPER.readValue(call(request("/api/status").GET(), 200), NodeStatus.class);
		// The checksum of the trimmed values, as written to the files.
		assertThat(status.licenseChecksum()).isEqualTo(new LicenseFiles("LIC-1", "KEY-1").checksum());
	}

	@Test
	void eventsAreSearchedPagedAndShown() throws Exception {
		// Newest first: events 3 and 2 share time 2000 and come in descending id order, then event
		// 1 at time 1000.
		assertThat(events("/api/events")).containsExactly(3L, 2L, 1L);
		// The search text matches literally: "50%" is not a pattern that takes "500 off" too.
		assertThat(events("/api/events?search=50%25")).containsExactly(1L);
		// Paging goes on below the last event of the previous page, with the same time.
		assertThat(events("/api/events?beforeTime=2000&beforeId=3&limit=1")).containsExactly(2L);

		EventDetail detail = MAPPER.readValue(call(request("/api/events/1").GET(), 200), EventDetail.class);
		// True because event 1 is the only one with a body path.
		assertThat(detail.event().bodyBefore()).isTrue();
		assertThat(detail.trace()).isEqualTo("rule applied");
		assertThat(call(request("/api/events/1/body/before").GET(), 200)).startsWith("Subject: 50% off");
	}

	@Test
	void thresholdsArePagedByCursor() throws Exception {
		ThresholdValues first = MAPPER.readValue(call(request("/api/thresholds?limit=2").GET(), 200),
				ThresholdValues.class);
		// With limit=2 the first page holds e1 and e2, and more tells that e3 is left.
		assertThat(first.values()).extracting(ThresholdValue::id).containsExactly("e1", "e2");
		assertThat(first.more()).isTrue();

		// The next page needs both the cursor and the log named in the previous answer.
		ThresholdValues next = MAPPER.readValue(call(request("/api/thresholds?after=" + first.cursor()
				+ "&log=" + first.log()).GET(), 200), ThresholdValues.class);
		assertThat(next.values()).extracting(ThresholdValue::id).containsExactly("e3");
		assertThat(next.more()).isFalse();
	}

	@Test
	void remoteThresholdsAreCountedByTheMilter() throws Exception {
		// Epoch seconds, as the threshold values use them.
		long now = Instant.now().getEpochSecond();
		// One value from another node, at the current time with a window of 3600 seconds.
		call(request("/api/thresholds/remote").header("Content-Type", "application/json").PUT(json(
				new RemoteThresholdValues(List.of(new RemoteThresholdValue("node-2",
						new ThresholdValue(1, "sender:a@x.org", now, 3600)))))), 204);

		// Counting from a minute ago finds the value put at now, so the PUT reached the table the
		// milter counts from.
		assertThat(new SqliteRemoteThresholdCounts(node.getDataSource(), 0).count("sender:a@x.org", now - 60))
				.isEqualTo(1);
	}

	@Test
	void refusals() throws Exception {
		// No header, a wrong token, and the right token after a lower-case "bearer": all three are
		// answered with 401.
		for (String header : List.of("", "Bearer wrong", "bearer " + token)) {
			// Built without request(), so no Authorization header is added by default.
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/api/status"));
			call((header.isEmpty() ? request : request.header("Authorization", header)).GET(), 401);
		}
		call(request("/api/events/99").GET(), 404);
		// Event 2 exists but has no body path, so its body is not found either.
		call(request("/api/events/2/body/before").GET(), 404);

		DataSource newer = migrated(install.resolve("newer/msh-zr-master.db"), true);
		// A successful migration row with version 99 raises the schema version that BackupDb reads
		// as the highest successful migration above the node's, so the import refuses the snapshot
		// and the exception handler answers 409.
		new JdbcTemplate(newer).update("INSERT INTO flyway_schema_history (installed_rank, version, description,"
				+ " type, script, installed_by, execution_time, success) VALUES (99, '99', 'newer', 'SQL', 'V99',"
				+ " 'test', 0, 1)");
		assertThat(MAPPER.readTree(snapshot(newer, 409)).path(NodeProblem.CODE_PROPERTY).asText())
				.isEqualTo(NodeProblem.OLDER_THAN_SETTINGS);
	}

	/**
	 * Migrations run through their own data source; the one returned is the regular one the tests
	 * query with.
	 */
	private static DataSource migrated(Path database, boolean master) throws Exception {
		// The parent folder is created first, so the database file can be made in it.
		Files.createDirectories(database.getParent());
		DataSource migrations = ZrDataSourceFactory.createForMigrations(database);
		if (master) {
			ZrMigrations.migrateMaster(migrations);
		} else {
			ZrMigrations.migrateMilter(migrations);
		}
		return ZrDataSourceFactory.create(database);
	}

	private static String group(String id, String name) {
		return "INSERT INTO policy_rule_groups (id, active, name, sort_order, next_if_applied, next_if_not_applied)"
				+ " VALUES ('%s', 1, '%s', 0, 1, 1)".formatted(id, name);
	}

	/** Exports the master's settings as the web admin does and puts them to the node. */
	private static String snapshot(DataSource master, int expected) throws Exception {
		// The export is built in memory and sent whole as the request body.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Every section except the web database ones, since the exporter is given the master
		// database only.
		EnumSet<BackupSection> sections = EnumSet.noneOf(BackupSection.class);
		for (BackupSection section : BackupSection.values()) {
			if (!section.isWebDatabase()) {
				sections.add(section);
			}
		}
		new BackupExporter(BackupDatabases.masterOnly(master), install.resolve("master-attachments"))
				.export(sections, "1.0.0", "master", zip);
		// The header carries the master's settings version, which the node then reports as its
		// own.
		return call(request("/api/snapshot").header("Content-Type", "application/octet-stream")
				.header(SettingsVersion.HEADER, SettingsVersionStore.read(master).toHeader())
				.PUT(HttpRequest.BodyPublishers.ofByteArray(zip.toByteArray())), expected);
	}

	private static List<Long> events(String path) throws Exception {
		// Parses the event list and keeps only the ids, in the order the node answered.
		return List.of(MAPPER.readValue(call(request(path).GET(), 200), EventItem[].class)).stream()
				.map(EventItem::id).toList();
	}

	private static HttpRequest.BodyPublisher json(Object value) throws Exception {
		return HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(value));
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + token);
	}

	private static String call(HttpRequest.Builder request, int expected) throws Exception {
		HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// The response body is the assertion's description, so a failed status shows the node's
		// problem details.
		assertThat(response.statusCode()).as(response.body()).isEqualTo(expected);
		return response.body();
	}
}
