package msh.zr.web.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import msh.app.lib.license.LicenseType;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.RuleType;
import msh.app.lib.settings.RulesProcessingConfig;
import msh.zr.web.entity.master.DomainAttributesEntity;
import msh.zr.web.entity.master.GroupAttributesEntity;
import msh.zr.web.entity.master.UserAttributesEntity;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.DomainAttributesRepository;
import msh.zr.web.repository.master.GroupAttributesRepository;
import msh.zr.web.repository.master.UserAttributesRepository;
import msh.zr.web.views.diagnosticlogging.DiagnosticLoggingItem;
import msh.zr.web.views.directoryservice.DirectoryServiceItem;
import msh.zr.web.views.license.LicenseItem;
import msh.zr.web.views.serverconfig.ServerConfigItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The services behind the web admin's shell and settings screens, as the views call them; each
 * saved setting is read back through the milter's settings reader on the same master database.
 */
@SpringBootTest(properties = "msh.zr.help.base.url=http://help.test/")
class WebAdminShellTest {

	@Autowired
	private ServerConfigService serverConfig;
	@Autowired
	private DiagnosticLoggingService diagnosticLogging;
	@Autowired
	private RulesProcessingService rulesProcessing;
	@Autowired
	private SignaturePositionService signaturePosition;
	@Autowired
	private PostfixMilterSettingsService milterSettings;
	@Autowired
	private LicenseService licenses;
	@Autowired
	private DirectoryServiceService directoryService;
	@Autowired
	private DashboardService dashboard;
	@Autowired
	private DomainAttributesService domains;
	@Autowired
	private GroupAttributesService groups;
	@Autowired
	private DomainAttributesRepository domainRepository;
	@Autowired
	private UserAttributesRepository userRepository;
	@Autowired
	private GroupAttributesRepository groupRepository;

	/** The licence server answers every request as the stand-in does: refused. */
	@DynamicPropertySource
	static void installDirAndLicenseServer(DynamicPropertyRegistry registry) throws IOException {
		Path dir = Files.createTempDirectory("zr-web-shell");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
		registry.add("msh.zr.install.dir", dir::toString);
		registry.add("msh.zr.license.server.address", () -> "http://localhost:" + server.getAddress().getPort());
	}

	@AfterEach
	void logOut() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void theSettingsScreensSaveWhatTheMilterThenReads() {
		SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
				"user", null, AuthorityUtils.createAuthorityList("ROLE_USER")));
		assertThatThrownBy(() -> rulesProcessing.save(RulesProcessingConfig.allEnabled(), "user"))
				.isInstanceOf(AccessDeniedException.class);

		serverConfig.saveSettings(new ServerConfigItem(" smtp.test ", 2525));
		diagnosticLogging.saveSettings(new DiagnosticLoggingItem(true, 48, false, true, "a@b.test", false, null, true));
		signaturePosition.savePatterns(SignaturePositionService.KIND_PLAIN, List.of("^-- $", "^>"));
		SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
				"admin", null, AuthorityUtils.createAuthorityList("ROLE_ADMIN")));
		ZonedDateTime until = ZonedDateTime.now().plusHours(2).truncatedTo(ChronoUnit.SECONDS);
		RulesProcessingConfig config = RulesProcessingConfig.builder().note(" migration ").build();
		RuleType.SIGNATURE.switchOn(config, false);
		config.setSuspendedUntil(until);
		rulesProcessing.save(config, "admin");

		assertThat(serverConfig.getSettings()).isEqualTo(new ServerConfigItem("smtp.test", 2525));
		assertThat(diagnosticLogging.getSettings().getFilterSubjectWord()).isEmpty();
		assertThat(rulesProcessing.isSuspended(RuleType.SIGNATURE)).isTrue();
		assertThat(rulesProcessing.isSuspended(RuleType.POLICY)).isFalse();
		assertThat(rulesProcessing.warning()).isPresent();
		assertThat(signaturePosition.restoreDefaults(SignaturePositionService.KIND_HTML))
				.isEqualTo(signaturePosition.getPatterns(SignaturePositionService.KIND_HTML)).isNotEmpty();

		PostfixMilterSettings read = milterSettings.buildSettings();
		assertThat(read.getServerConfig().getSmtpHost()).isEqualTo("smtp.test");
		assertThat(read.getServerConfig().getSmtpPort()).isEqualTo(2525);
		assertThat(read.getServerConfig().getDiagnosticLogsConfig().getLogsOld()).isEqualTo(48);
		assertThat(read.getServerConfig().getDiagnosticLogsConfig().getFilterSenderEmail()).isEqualTo("a@b.test");
		assertThat(read.getSignatureSettings().getPlainItems()).containsExactly("^-- $", "^>");
		assertThat(read.getRulesProcessingConfig().getNote()).contains("migration");
		assertThat(read.getRulesProcessingConfig().getSuspendedUntil()).hasValueSatisfying(
				value -> assertThat(value.toInstant()).isEqualTo(until.toInstant()));
		assertThat(read.getRulesProcessingConfig().isEnabled(RuleType.SIGNATURE, ZonedDateTime.now())).isFalse();

		RuleType.SIGNATURE.switchOn(config, true);
		assertThat(rulesProcessing.save(config, "admin").getSuspendedUntil()).isEmpty();
		assertThat(rulesProcessing.warning()).isEmpty();
		signaturePosition.savePatterns(SignaturePositionService.KIND_PLAIN, List.of());
		assertThat(signaturePosition.getPatterns(SignaturePositionService.KIND_PLAIN)).isNotEmpty().doesNotContain("^>");
	}

	@Test
	void theLicencePageShowsTheDemoLicenceRequestsItAndChecksUploadedKeys() throws Exception {
		LicenseItem demo = licenses.getLicense();
		assertThat(demo.isValid()).isTrue();
		assertThat(demo.getLicenseType()).isEqualTo(LicenseType.DEMO);
		assertThat(demo.getLicenseId()).isNotBlank();
		assertThat(LicenseHealth.of(demo).isOk()).isTrue();

		assertThatThrownBy(licenses::requestLicense).isInstanceOf(LicensePreconditionException.class)
				.hasMessage(LicensePrecondition.NO_DIRECTORY);
		directoryService.saveSettings(new DirectoryServiceItem("ldap.test", 389, "", "", "", false));
		UserAttributesEntity user = new UserAttributesEntity();
		user.setId("u-licence");
		user.setDomainId("");
		user.setEmail("licence@example.test");
		userRepository.save(user);
		assertThatThrownBy(licenses::requestLicense).hasMessageContaining("403");

		LicenseItem changed = licenses.uploadLicenseKey(("{\"licenseType\":\"FULL\",\"expiryDate\":\"2099-12-31\","
				+ "\"applicationId\":\"LIC-MSHZR-AA2\",\"licenseId\":\"" + demo.getLicenseId() + "\",\"licensedTo\":\"Me\","
				+ "\"licenseTarget\":{\"licenseTargetType\":\"USER\",\"value\":9},\"versionLimit\":{\"patch\":0,\"minor\":0,"
				+ "\"major\":2},\"checksum\":\"00\"}").getBytes(StandardCharsets.UTF_8));
		assertThat(changed.isValid()).isFalse();
		assertThat(changed.getInvalidReason()).contains("checksum");
		LicenseItem broken = licenses.uploadLicenseKey("{not a key".getBytes(StandardCharsets.UTF_8));
		assertThat(broken.isValid()).isFalse();
		assertThat(broken.getInvalidReason()).isNotBlank();
		assertThat(LicenseHealth.of(broken).level()).isEqualTo(LicenseHealth.Level.ERROR);
	}

	@Test
	void theDashboardAndTheDomainPagesShowTheSyncedDirectory() {
		int usersBefore = dashboard.getSummary().directoryUsers();
		domainRepository.save(new DomainAttributesEntity("d-1", "example.test", "dc=example,dc=test", "", "", null, 1, 1));
		GroupAttributesEntity group = new GroupAttributesEntity();
		group.setId("g-1");
		group.setDomainId("d-1");
		group.setEmail("staff@example.test");
		group.setMemberIds("a@example.test\nb@example.test");
		groupRepository.save(group);
		UserAttributesEntity user = new UserAttributesEntity();
		user.setId("u-1");
		user.setDomainId("d-1");
		user.setEmail("a@example.test");
		userRepository.save(user);

		DashboardSummary summary = dashboard.getSummary();
		assertThat(summary.domains()).isEqualTo(1);
		assertThat(summary.directoryGroups()).isEqualTo(1);
		assertThat(summary.directoryUsers()).isEqualTo(usersBefore + 1);
		assertThat(summary.applicationUsers()).isEqualTo(1);
		assertThat(domains.findSummary("d-1")).hasValueSatisfying(found -> assertThat(found.name()).isEqualTo("example.test"));
		assertThat(groups.listByDomainId("d-1").getFirst().memberIds()).containsExactly("a@example.test", "b@example.test");
		assertThat(OnlineHelpLinks.url(ZrHelpPage.INTRO)).startsWith("http://help.test/docs/");
	}
}
