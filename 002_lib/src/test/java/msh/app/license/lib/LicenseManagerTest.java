/*
 * Drives LicenseManager over a temporary settings directory that holds license.key and license.id.
 * The first getLicense writes a DEMO key and a generated license id, which a later manager on the
 * same directory reads back. The tests change one field of that key at a time and import it to see
 * which check fails and with what reason. The last test calls the validators directly at their
 * boundary values.
 */
package msh.app.license.lib;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.function.Consumer;
import java.util.stream.Stream;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ISyncedMailboxCounter;
import msh.app.license.lib.dto.LicenseDto;
import msh.app.license.lib.id.LicenseIdGenerator;
import msh.app.license.lib.service.LicenseIdService;
import msh.app.license.lib.validators.ChecksumValidator;
import msh.app.license.lib.validators.ExpiryDateValidator;
import msh.app.license.lib.validators.VersionLimitValidator;
import msh.lib.base.ContextAdapter;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.VersionInfo;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class LicenseManagerTest {

	/**
	 * Reason expected when the key file is not parseable as a license.
	 */
	private static final String CORRUPTED = "Cannot read license key. File probably corrupted.";

	@TempDir
	Path etc;

	private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

	/**
	 * Builds a context with the shared ObjectMapper and an environment fixed to app id LIC-TEST.
	 * Settings are in the temp directory, the key file is license.key, and the app version is
	 * given; the synced mailbox count comes from a lambda.
	 */
	private IContext context(IVersionInfo appVersion, int syncedMailboxes) {
		IContext context = new ContextAdapter();
		context.put(ObjectMapper.class, objectMapper);
		context.put(IEnvContext.class, new EnvContextAdapter() {
			@Override
			public IVersionInfo getAppVersion() {
				return appVersion;
			}

			@Override
			public String getAppID() {
				return "LIC-TEST";
			}

			@Override
			public String getAppSettingsDirPath() {
				return etc.toString();
			}

			@Override
			public String getAppLicenseFileName() {
				return "license.key";
			}
		});
		// The mailbox count the USER target is checked against; the invalid cases use 10.
		context.put(ISyncedMailboxCounter.class, () -> syncedMailboxes);
		return context;
	}

	private LicenseManager manager(IContext context) {
		// Each manager gets its own LicenseIdService on the same directory, so a second manager
		// sees the id the first one stored.
		return new LicenseManager(context, new LicenseIdService(context, new LicenseIdGenerator()), LicenseTargetType.USER);
	}

	@Test
	void firstStartWritesDemoLicenseAndKeepsLicenseId() throws Exception {
		ILicense license = manager(context(new VersionInfo(1, 2, 3), 10)).getLicense();

		assertThat(license.getLicenseValid().getValue()).isTrue();
		assertThat(license.getLicenseType()).isEqualTo(LicenseType.DEMO);
		// For app version 1.2.3 the written demo key carries the limit 2.0.0.
		assertThat(license.getVersionLimit().toString(3)).isEqualTo("2.0.0");
		String licenseId = Files.readString(etc.resolve("license.id"));
		assertThat(license.getLicenseId()).isEqualTo(licenseId).matches("\\p{XDigit}{2}-\\p{XDigit}{4}-\\p{XDigit}{4}");

		// Second manager on the same directory: a restart must reuse the stored id, not generate a
		// new one.
		LicenseManager restarted = manager(context(new VersionInfo(1, 2, 3), 10));
		assertThat(restarted.getLicenseId()).isEqualTo(licenseId);
		assertThat(restarted.getLicense().getLicenseValid().getValue()).isTrue();
	}

	static Stream<Arguments> invalidLicenses() {
		// Each case changes one field of the written DEMO key. Setting FULL makes a checksum
		// required and none matches. The other cases keep DEMO, which skips the checksum, so their
		// own check reports; with 10 synced mailboxes, a USER target of 5 is exceeded.
		return Stream.of(
			Arguments.of((Consumer<LicenseDto>) dto -> dto.setLicenseType(LicenseType.FULL),
				"License key checksum does not match"),
			Arguments.of((Consumer<LicenseDto>) dto -> dto.setApplicationId("LIC-OTHER"),
				"License is for another application: LIC-OTHER"),
			Arguments.of((Consumer<LicenseDto>) dto -> dto.setExpiryDate(LocalDate.now().minusDays(1)),
				"License expired on"),
			Arguments.of((Consumer<LicenseDto>) dto -> dto.setVersionLimit(new VersionInfo(1, 0, 0)),
				"License is for versions before 1.0.0, this is version 1.2.3"),
			Arguments.of((Consumer<LicenseDto>) dto -> dto.setLicenseTarget(new LicenseTarget(LicenseTargetType.USER, 5)),
				"Licensed mailboxes exceeded: 10 synced, 5 licensed"),
			Arguments.of((Consumer<LicenseDto>) dto -> dto.setLicenseId("00-0000-0000"),
				"License is for another license id: 00-0000-0000"));
	}

	@ParameterizedTest
	@MethodSource("invalidLicenses")
	void changedOrForeignLicenseIsInvalidWithItsReason(Consumer<LicenseDto> change, String reason) throws Exception {
		LicenseManager manager = manager(context(new VersionInfo(1, 2, 3), 10));
		// Writes the DEMO key file that the case then reads and edits.
		manager.getLicense();
		LicenseDto dto = objectMapper.readValue(etc.resolve("license.key").toFile(), LicenseDto.class);
		change.accept(dto);

		ILicense license = manager.importLicenseKey(objectMapper.writeValueAsBytes(dto));

		assertThat(license.getLicenseValid().getValue()).isFalse();
		// startsWith, because some reasons end with a date or other varying text.
		assertThat(license.getLicenseValid().getReason()).startsWith(reason);
	}

	@Test
	void replacedLicenseFileIsPickedUpAndImportStoresTheKey() throws Exception {
		LicenseManager manager = manager(context(new VersionInfo(1, 2, 3), 10));
		Path keyFile = etc.resolve("license.key");
		assertThat(manager.getLicense().getLicenseValid().getValue()).isTrue();

		Files.writeString(keyFile, "not a license");
		// Gives the replaced file a later modification time than the one already read.
		keyFile.toFile().setLastModified(keyFile.toFile().lastModified() + 2000);
		assertThat(manager.getLicense().getLicenseValid().getReason()).isEqualTo(CORRUPTED);

		// A key with only a type: the import must store the bytes as given, and the license comes
		// back TRIAL but invalid.
		byte[] content = "{\"licenseType\":\"TRIAL\"}".getBytes(StandardCharsets.UTF_8);
		ILicense imported = manager.importLicenseKey(content);
		assertThat(keyFile).hasBinaryContent(content);
		assertThat(imported.getLicenseType()).isEqualTo(LicenseType.TRIAL);
		assertThat(imported.getLicenseValid().getValue()).isFalse();
	}

	@Test
	void validatorRulesAtTheirEdges() {
		// TRIAL key that expires today, with a blank checksum, limit 2.0.0 and a zero USER target.
		LicenseDto dto = new LicenseDto(LicenseType.TRIAL, LocalDate.now(), "LIC-TEST", "3F-09A1-C27E", "",
			new LicenseTarget(LicenseTargetType.USER, 0), new VersionInfo(2, 0, 0), "");
		LicenseChecksumService checksumService = new LicenseChecksumService();
		IContext release = context(new VersionInfo(1, 2, 3), 0);

		// checksum: only the DEMO license goes without one, and a checksum that is not hexadecimal fails
		assertThat(new ChecksumValidator(dto, checksumService).get()).isNotNull();
		dto.setChecksum("zz");
		assertThat(new ChecksumValidator(dto, checksumService).get()).isNotNull();
		dto.setLicenseType(LicenseType.DEMO);
		assertThat(new ChecksumValidator(dto, checksumService).get()).isNull();

		// expiry: the expiry date is the last day of use, and a FULL license does not expire
		dto.setLicenseType(LicenseType.TRIAL);
		assertThat(new ExpiryDateValidator(release, dto).get()).isNull();
		dto.setExpiryDate(LocalDate.now().minusDays(1));
		dto.setLicenseType(LicenseType.FULL);
		assertThat(new ExpiryDateValidator(release, dto).get()).isNull();

		// version: the limit itself is excluded, a missing limit fails, a development build passes
		assertThat(new VersionLimitValidator(release, dto).get()).isNull();
		dto.setVersionLimit(new VersionInfo(1, 2, 3));
		assertThat(new VersionLimitValidator(release, dto).get()).isNotNull();
		dto.setVersionLimit(null);
		assertThat(new VersionLimitValidator(release, dto).get()).isNotNull();
		// The no-args VersionInfo counts as a development build, so even the missing limit passes.
		assertThat(new VersionLimitValidator(context(new VersionInfo(), 0), dto).get()).isNull();
	}

}
