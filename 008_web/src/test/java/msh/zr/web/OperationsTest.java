/*
 * Drives the web admin's services in a full Spring Boot context whose install directory, master
 * and web databases live in a temporary directory, against two node programs started once for the
 * whole class. Before the nodes start, node A's milter database is seeded with message events, a
 * trace row, a stored body and threshold entries, while node B gets an empty migrated database.
 * The tests register nodes through ServersService with the token each node leaves in its own
 * install directory, then call the sync, history, threshold, backup, directory and rules-tester
 * services directly. The node contexts and the web admin's databases are shared by every test, so
 * each test removes the servers it added and deletes the rows it inserted.
 */
package msh.zr.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import ldapserver.LdapServerStub;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.license.LicenseType;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.rulestester.MessageFromTestMessageFactory;
import msh.app.lib.rulestester.RulesTesterAttachmentLoaderService;
import msh.app.lib.rulestester.RulesTesterAttachmentSaverService;
import msh.app.lib.rulestester.RulesTesterDirectoryServiceCacheQueryService;
import msh.app.lib.rulestester.RulesTesterProcessRunnerService;
import msh.app.lib.rulestester.RulesTesterSendMessageService;
import msh.app.lib.rulestester.RulesTesterService;
import msh.app.lib.rulestester.TestMessage;
import msh.app.lib.rulestester.TestThresholdStorage;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.app.license.lib.License;
import msh.app.license.lib.LicenseValid;
import msh.lib.base.ContextAdapter;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.iface.IEnvContext;
import msh.zr.node.NodeApplication;
import msh.zr.node.config.NodeConfig;
import msh.zr.store.SettingsVersionStore;
import msh.zr.store.ZrDataSourceFactory;
import msh.zr.store.ZrMigrations;
import msh.zr.store.backup.BackupArchive;
import msh.zr.store.backup.BackupSection;
import msh.zr.store.backup.ImportMode;
import msh.zr.web.entity.web.NodeEntity;
import msh.zr.web.node.NodeState;
import msh.zr.web.node.NodeSyncService;
import msh.zr.web.node.ThresholdExchangeService;
import msh.zr.web.node.ThresholdShareState;
import msh.zr.web.repository.web.NodeRepository;
import msh.zr.web.service.BackupRestoreService;
import msh.zr.web.service.DirectoryServiceService;
import msh.zr.web.service.DirectoryServiceSyncService;
import msh.zr.web.service.DomainAttributesService;
import msh.zr.web.service.EventsHistoryService;
import msh.zr.web.service.GroupAttributesService;
import msh.zr.web.service.PostfixMilterSettingsService;
import msh.zr.web.service.ServersService;
import msh.zr.web.service.TestMessageStore;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.directoryservice.DirectoryServiceItem;
import msh.zr.web.views.rulestester.TestMessageDetail;
import msh.zr.web.views.servers.ServerItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.DynamicPropertyRegistry;

/**
 * The web admin's operational jobs through its services, with two node programs started as real Spring
 * contexts over HTTPS and the LDAP stand-in of stubs/ldap as the Zimbra directory.
 */
@SpringBootTest
class OperationsTest {

	/** Auto-configurations of the web admin's classpath that the node program does not use. */
	private static final String WEB_ADMIN_ONLY = String.join(",",
			"com.vaadin.flow.spring.SpringBootAutoConfiguration", "com.vaadin.flow.spring.SpringSecurityAutoConfiguration",
			"com.vaadin.flow.spring.VaadinScopesConfig",
			"org.springframework.boot.security.autoconfigure.SecurityAutoConfiguration",
			"org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration",
			"org.springframework.boot.security.autoconfigure.web.servlet.SecurityFilterAutoConfiguration",
			"org.springframework.boot.security.autoconfigure.web.servlet.ServletWebSecurityAutoConfiguration",
			"org.springframework.boot.hibernate.autoconfigure.HibernateJpaAutoConfiguration",
			"org.springframework.boot.data.jpa.autoconfigure.DataJpaRepositoriesAutoConfiguration");

	@TempDir
	static Path install;
	/**
	 * Install directory of the first node, whose milter database holds the seeded events and
	 * threshold entries.
	 */
	@TempDir
	static Path nodeA;
	/**
	 * Install directory of the second node, which only receives data during the tests.
	 */
	@TempDir
	static Path nodeB;

	/**
	 * Set in startNodes and closed in stopNodes, so every test talks to the same two running
	 * nodes.
	 */
	private static ConfigurableApplicationContext contextA;
	private static ConfigurableApplicationContext contextB;

	@Autowired
	private ServersService servers;
	@Autowired
	private NodeSyncService nodeSync;
	@Autowired
	private ThresholdExchangeService thresholdExchange;
	@Autowired
	private NodeRepository nodes;
	@Autowired
	private EventsHistoryService history;
	@Autowired
	private BackupRestoreService backup;
	@Autowired
	private DirectoryServiceService directory;
	@Autowired
	private DirectoryServiceSyncService directorySync;
	@Autowired
	private DomainAttributesService domains;
	@Autowired
	private UserAttributesService users;
	@Autowired
	private GroupAttributesService groups;
	@Autowired
	private PostfixMilterSettingsService milterSettings;
	@Autowired
	private TestMessageStore testMessages;
	/**
	 * The rule tables and the settings version that the node sync pushes are read from this data
	 * source.
	 */
	@Autowired
	@Qualifier("masterDataSource")
	private DataSource master;
	/**
	 * Holds the web admin's own tables, such as scheduled_tasks.
	 */
	@Autowired
	@Qualifier("webDataSource")
	private DataSource web;

	/**
	 * Points the web admin at the temporary install directory and pushes both sync intervals to an
	 * hour so scheduled rounds do not interfere with the assertions.
	 */
	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) {
		registry.add("msh.zr.install.dir", install::toString);
		// Logs are written under the temporary install, not the working directory.
		registry.add("msh.zr.logs.path", () -> install.resolve("var/log").toString());
		// rounds are run by the tests themselves
		registry.add("msh.zr.nodes.sync-interval-seconds", () -> "3600");
		registry.add("msh.zr.thresholds.sync-interval-seconds", () -> "3600");
	}

	@BeforeAll
	static void startNodes() throws Exception {
		// The milter database has to exist and be filled before node A starts, so the node serves
		// these rows from its first request on.
		JdbcTemplate milter = new JdbcTemplate(migratedMilter(nodeA));
		// Inserts LIMIT_PER_SERVER + 1 events with ids 1 up to LIMIT_PER_SERVER + 1 and times 1000
		// * id, so event 1 is the oldest; the first history page holds LIMIT_PER_SERVER events and
		// the older page only event 1.
		for (int id = 1; id <= EventsHistoryService.LIMIT_PER_SERVER + 1; id++) {
			milter.update("INSERT INTO message_events VALUES (?, ?, 'info', ?, ?, 5, 'ACCEPT', 'a@example.com',"
					+ " 'b@example.org', ?, ?, NULL)", id, 1000L * id, "M" + id, "Q" + id,
					id == 1 ? "Quarterly report" : "Note " + id, id == 1 ? "bodies/1.eml" : null);
		}
		// Trace of event 1, expected back in the message detail.
		milter.update("INSERT INTO message_event_trace VALUES (1, 'Policy rule applied')");
		Files.createDirectories(nodeA.resolve("var/log/bodies"));
		// The body lives under var/log, matching the bodies/1.eml path stored with event 1.
		Files.writeString(nodeA.resolve("var/log/bodies/1.eml"), "Subject: Quarterly report\r\n\r\nbody\r\n");
		long now = Instant.now().getEpochSecond();
		// Two entries with the same id at the current second and a 3600-second window, so both are
		// still counted when the exchange runs.
		milter.update("INSERT INTO threshold_log (entry_id, value, window_seconds) VALUES (?, ?, 3600), (?, ?, 3600)",
				"sender:a@example.com", now, "sender:a@example.com", now);
		// Node B only needs the schema; the returned data source is not used.
		migratedMilter(nodeB);
		contextA = startNode(nodeA);
		contextB = startNode(nodeB);
	}

	@AfterAll
	static void stopNodes() {
		contextA.close();
		contextB.close();
	}

	@Test
	void aServerIsAddedPinnedSyncedWithSettingsAndLicenceAndRemoved() throws Exception {
		// The licence id and key are written into the web admin's install, from where a sync round
		// pushes them to the node.
		Files.createDirectories(install.resolve("etc"));
		Files.writeString(install.resolve("etc/license.id"), "LIC-1\n");
		Files.writeString(install.resolve("etc/license.key"), "{\"key\":1}");
		// Adding the server triggers a sync round, which the loop below waits for.
		ServerItem added = addNode("mta-a", contextA, nodeA);

		// adding asks the sync worker for a round: the settings and the licence are pushed there
		for (int wait = 0; wait < 300 && nodeSync.state(added.id()).phase() != NodeState.Phase.UP_TO_DATE; wait++) {
			// Polls at most 300 times 100 ms, about 30 seconds, before the assertion below fails.
			Thread.sleep(100);
		}
		// the servers screen shows the status read after the push
		assertThat(nodeSync.state(added.id()).status().orElseThrow().settingsVersion())
				.isEqualTo(SettingsVersionStore.read(master));

		// Removing the server leaves what was already pushed on the node, as the next assertions
		// check.
		servers.removeServer(added.id());
		assertThat(SettingsVersionStore.read(contextA.getBean(NodeConfig.NODE_DATA_SOURCE, DataSource.class)))
				.isEqualTo(SettingsVersionStore.read(master));
		assertThat(Files.readString(nodeA.resolve("etc/license.key"))).isEqualTo("{\"key\":1}");
		assertThat(servers.getServers()).noneMatch(server -> server.id().equals(added.id()));
	}

	@Test
	void aWrongTokenOrAChangedCertificateOrABadFieldIsRefused() throws Exception {
		// A wrong token ends in an IllegalStateException, and a host with a space is refused by
		// validation before any connection is made.
		assertThatThrownBy(() -> servers.addServer("mta-x", "127.0.0.1", port(contextA), "wrong"))
				.isInstanceOf(IllegalStateException.class);
		assertThatThrownBy(() -> servers.addServer("mta-x", "bad host", port(contextA), "token"))
				.isInstanceOf(IllegalArgumentException.class).hasMessage("Host must not contain spaces");
		// Neither refused call may leave a server behind.
		assertThat(servers.getServers()).isEmpty();

		// The row goes straight into the repository with "00:11" where addServer would record the
		// node's data, so the next sync round is expected to report CERTIFICATE_CHANGED.
		nodes.save(new NodeEntity("changed", "mta-c", "127.0.0.1", port(contextA),
				token(nodeA), "00:11", System.currentTimeMillis()));
		nodeSync.syncAll();
		assertThat(nodeSync.state("changed").phase()).isEqualTo(NodeState.Phase.CERTIFICATE_CHANGED);
		// Cleans up so later tests start with no stray server.
		servers.removeServer("changed");
	}

	@Test
	void historyListsSearchesPagesAndShowsAMessageWithTraceAndBody() throws Exception {
		ServerItem added = addNode("mta-h", contextA, nodeA);
		try {
			// Empty search text and no server filter list the newest events of every node.
			EventsHistoryService.EventsPage first = history.search("", Optional.empty());
			assertThat(first.events()).hasSize(EventsHistoryService.LIMIT_PER_SERVER);
			assertThat(history.older(first.older().orElseThrow()).events()).extracting(item -> item.getId())
					.containsExactly(1L);
			// The subject filter limited to this server finds only event 1.
			assertThat(history.search("Quarterly", Optional.of(added.id())).events()).hasSize(1);

			// Event 1 is the one seeded with both a trace row and a stored body file.
			var detail = history.findDetail(added.id(), 1).orElseThrow();
			assertThat(detail.trace()).isEqualTo("Policy rule applied");
			assertThat(detail.bodyBefore()).startsWith("Subject: Quarterly report");
			assertThat(detail.bodyAfterStoredRemotely()).isFalse();
		} finally {
			// Runs in finally so a failed assertion still leaves no server registered.
			servers.removeServer(added.id());
		}
	}

	@Test
	void thresholdCountsOfOneNodeReachTheOther() throws Exception {
		ServerItem a = addNode("mta-1", contextA, nodeA);
		ServerItem b = addNode("mta-2", contextB, nodeB);
		try {
			// One exchange round collects node A's threshold entries and hands them to node B.
			thresholdExchange.exchangeAll();

			JdbcTemplate nodeDbB = new JdbcTemplate(contextB.getBean(NodeConfig.NODE_DATA_SOURCE, DataSource.class));
			// Both seeded entries arrive as separate rows, even though their ids are equal.
			assertThat(nodeDbB.queryForList("SELECT entry_id FROM threshold_remote_values", String.class))
					.containsExactly("sender:a@example.com", "sender:a@example.com");
			assertThat(thresholdExchange.state(a.id()).phase()).isEqualTo(ThresholdShareState.Phase.SHARED);
		} finally {
			servers.removeServer(a.id());
			servers.removeServer(b.id());
		}
	}

	@Test
	void aBackupOfChosenSectionsIsImportedWithAddAndReplace() throws Exception {
		// The group inserted here is the state the backup captures.
		JdbcTemplate sql = new JdbcTemplate(master);
		sql.update("INSERT INTO policy_rule_groups (id, active, name, sort_order, next_if_applied, next_if_not_applied)"
				+ " VALUES ('g1', 1, 'Inbound', 0, 1, 1)");
		Path zip = install.resolve("backup.zip");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		backup.export(EnumSet.of(BackupSection.POLICY_RULES), out);
		Files.write(zip, out.toByteArray());
		// The name is changed after the export so REPLACE can be seen restoring "Inbound".
		sql.update("UPDATE policy_rule_groups SET name = 'Changed'");

		// try-with-resources closes the archive before the row count is checked.
		try (BackupArchive archive = backup.open(zip.toFile())) {
			assertThat(archive.contains(BackupSection.TEMPLATES)).isFalse();
			Set<BackupSection> sections = EnumSet.of(BackupSection.POLICY_RULES);
			// An empty check result means no problem stands in the way of the import.
			assertThat(backup.check(archive, sections, ImportMode.REPLACE)).isEmpty();
			backup.apply(archive, sections, ImportMode.REPLACE);
			assertThat(sql.queryForList("SELECT name FROM policy_rule_groups", String.class)).containsExactly("Inbound");
			// ADD imports the same group once more, which leaves two rows.
			backup.apply(archive, sections, ImportMode.ADD);
		}
		assertThat(sql.queryForList("SELECT name FROM policy_rule_groups", String.class)).hasSize(2);
		// Removes the rows so other tests see an empty rule table.
		sql.update("DELETE FROM policy_rule_groups");
	}

	@Test
	void theDirectoryIsTestedAndSyncedAndAWrongPasswordIsReported() throws Exception {
		// Port 0 lets the LDAP stub choose a free port, read back with getListenPort.
		InMemoryDirectoryServer ldap = LdapServerStub.start(0);
		try {
			DirectoryServiceItem settings = new DirectoryServiceItem("127.0.0.1", ldap.getListenPort(),
					LdapServerStub.BIND_DN, LdapServerStub.BIND_PASSWORD, "", false);
			directory.saveSettings(settings);
			directory.testConnection(settings);

			// The sync reads domains, users, groups and photos from the stub into the web admin's
			// tables.
			DirectoryServiceSyncService.SyncResult result = directorySync.sync();

			assertThat(result.domains()).isEqualTo(2);
			assertThat(domains.listSummaries()).extracting(summary -> summary.name())
					.containsExactly("example.com", "example.org");
			assertThat(users.list()).extracting(user -> user.email())
					.containsExactly("alice@example.com", "bob@example.com", "carol@example.com", "erin@example.org");
			// The upper-case address still finds alice, so the lookup ignores case.
			var alice = users.findByEmail("ALICE@example.com").orElseThrow();
			assertThat(alice.aliases()).containsExactly("info@example.com");
			assertThat(alice.photo()).isNotEmpty();
			assertThat(groups.list()).extracting(group -> group.memberIds().size()).containsExactly(2, 2);

			settings.setPassword("wrong");
			// Only the password changed, so the bind failure is expected as a JNDI
			// AuthenticationException.
			assertThatThrownBy(() -> directory.testConnection(settings))
					.isInstanceOf(javax.naming.AuthenticationException.class);
		} finally {
			ldap.shutDown(true);
		}
	}

	@Test
	void theScheduledJobsAreRegistered() {
		// Both jobs are registered in the web database at startup, without any test triggering
		// them.
		assertThat(new JdbcTemplate(web).queryForList("SELECT task_name FROM scheduled_tasks ORDER BY task_name",
				String.class)).containsExactly("directory-service-sync", "license-key-renewal");
	}

	@Test
	void aComposedMessageRunsThroughTheMasterRulesAndIsStored() throws Exception {
		MimeHeaderCollection headers = new MimeHeaderCollection();
		TestMessage composed = new TestMessage("Sent", "compose-1@test", "", ZonedDateTime.now(), "alice@example.com",
				"bob@example.com", "", "", "Hello", "<p>Hi Bob</p>", "Hi Bob", headers, new AttachmentCollection());
		ContextAdapter context = new ContextAdapter();
		context.put(IEnvContext.class, new EnvContextAdapter());
		License license = new License();
		// A valid FULL licence is built by hand so the rules run without a licence file.
		license.setLicenseValid(new LicenseValid(true, "Valid for testing"));
		license.setLicenseType(LicenseType.FULL);
		ContextAdapter thresholdContext = new ContextAdapter();
		thresholdContext.put(IEnvContext.class, new EnvContextAdapter());

		// Sent messages of the rules tester go to testMessages::addFirst, the same store the
		// processed message is added to afterwards.
		TestMessage processed = new RulesTesterService(context, milterSettings.buildSettings(), license,
				new RulesTesterDirectoryServiceCacheQueryService(new UsersAttributesList(users.list()),
						new GroupAttributesList(groups.list()), new DomainAttributesList(domains.list())),
				new ThresholdProtector(thresholdContext, new TestThresholdStorage()),
				new RulesTesterSendMessageService(testMessages::addFirst),
				new RulesTesterProcessRunnerService(), new RulesTesterAttachmentSaverService(),
				new RulesTesterAttachmentLoaderService()).proceed(MessageFromTestMessageFactory.build(composed));
		testMessages.addFirst(processed);

		// The stored detail keeps the message before and after the rules, so both the original
		// subject and the processed text can be checked.
		TestMessageDetail detail = testMessages.findDetail(processed.messageId()).orElseThrow();
		assertThat(detail.status()).isNotBlank();
		assertThat(detail.trace()).isNotBlank();
		assertThat(detail.before().subject()).isEqualTo("Hello");
		assertThat(detail.after().text()).contains("Hi Bob");
		assertThat(testMessages.getAll()).extracting(TestMessage::messageId).contains(processed.messageId());
	}

	private ServerItem addNode(String name, ConfigurableApplicationContext node, Path dir) throws Exception {
		return servers.addServer(name, "127.0.0.1", port(node), token(dir));
	}

	/**
	 * With server.port=0 the node picks a free port, which Spring Boot publishes as
	 * local.server.port.
	 */
	private static int port(ConfigurableApplicationContext node) {
		return Integer.parseInt(node.getEnvironment().getProperty("local.server.port"));
	}

	/**
	 * The started node leaves its token in etc/node.token of its install directory; trim drops a
	 * trailing newline.
	 */
	private static String token(Path dir) throws Exception {
		return Files.readString(dir.resolve("etc/node.token")).trim();
	}

	/**
	 * The schema is migrated through the migration data source, and a regular data source is
	 * returned for the inserts.
	 */
	private static DataSource migratedMilter(Path dir) throws Exception {
		Path file = dir.resolve("etc/msh-zr-milter.db");
		Files.createDirectories(file.getParent());
		ZrMigrations.migrateMilter(ZrDataSourceFactory.createForMigrations(file));
		return ZrDataSourceFactory.create(file);
	}

	/** The node program started by its main() on its own install directory, HTTPS on a free port. */
	private static ConfigurableApplicationContext startNode(Path dir) throws Exception {
		// NodeApplication.main returns nothing, so a run listener captures the context once it has
		// started.
		AtomicReference<ConfigurableApplicationContext> started = new AtomicReference<>();
		SpringApplication.withHook(application -> new SpringApplicationRunListener() {
			@Override
			public void started(ConfigurableApplicationContext context, Duration timeTaken) {
				started.set(context);
			}
		}, () -> {
			// Each node gets its own install directory, a free HTTPS port, the Jackson 2 JSON
			// mapper and no web-admin-only auto-configurations, the ones joined in WEB_ADMIN_ONLY.
			NodeApplication.main(new String[] { "--msh.zr.install.dir=" + dir, "--server.port=0",
					"--spring.http.converters.preferred-json-mapper=jackson2",
					"--spring.autoconfigure.exclude=" + WEB_ADMIN_ONLY });
			// The hook's action must return a value; main has none, so null is returned.
			return null;
		});
		return started.get();
	}
}
