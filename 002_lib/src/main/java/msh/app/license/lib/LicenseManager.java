/*
 * Loads the license from a file in the application settings directory and caches it. getLicense
 * and rereadLicense first write a demo license if the file is absent. getLicense re-parses only
 * when the file's last-modified time has changed, while rereadLicense always re-parses. Parsing
 * goes through the ObjectMapper into a LicenseDto, and LicenseValidator then turns that into a
 * License with a verdict. The context must supply an ObjectMapper and an IEnvContext when the
 * object is built.
 */
package msh.app.license.lib;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.license.lib.dto.LicenseDto;
import msh.app.license.lib.service.LicenseIdService;
import msh.lib.base.VersionInfo;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;

@Slf4j
public class LicenseManager {

	public static final String LICENSE_DEF_TOKEN = "01-DEFA-8CAB";
	protected final IContext context;
	private final ObjectMapper objectMapper;
	private final IEnvContext envContext;
	private final LicenseIdService licenseIdService;
	private final LicenseTargetType demoLicenseTargetType;
	/**
	 * Stays null until the first successful read. lastModifiedTime starts at 0.
	 */
	private ILicense license = null;
	private long lastModifiedTime;

	public LicenseManager(IContext context, LicenseIdService licenseIdService) {
		this(context, licenseIdService, LicenseTargetType.SERVER);
	}
	
	public LicenseManager(IContext context, LicenseIdService licenseIdService, LicenseTargetType demoLicenseTargetType) {
		this.context = context;
		this.demoLicenseTargetType = demoLicenseTargetType;
		// orElseThrow fails construction with NoSuchElementException if the context lacks this
		// entry. The same holds for the IEnvContext on the next line.
		objectMapper = Optional.ofNullable(context.get(ObjectMapper.class)).map(ObjectMapper.class::cast).orElseThrow();
		envContext = Optional.ofNullable(context.get(IEnvContext.class)).map(IEnvContext.class::cast).orElseThrow();
		this.licenseIdService = licenseIdService;
	}

	public ILicense getLicense() {
		File licenseFile = getLicenseFile();
		if (!licenseFile.exists()) {
			log.info("License file not present, creating demo license key...");
			createDemoLicenseKey();
		}
		// If the demo write failed, the file is still missing and lastModified returns 0. That
		// matches the initial stamp, so the cached value, null on first use, is returned.
		long lmt = licenseFile.lastModified();
		// The cache is valid only while the file's timestamp is unchanged. An edit that keeps the
		// same timestamp is not picked up here; rereadLicense picks it up.
		if (lmt == lastModifiedTime) {
			return license;
		}
		lastModifiedTime = lmt;
		license = readLicense(licenseFile);
		return license;
	}
	
	private File getLicenseFile() {
		return Paths.get(envContext.getAppSettingsDirPath(), envContext.getAppLicenseFileName()).toFile();
	}
	
	public String getLicenseId() {
		return this.licenseIdService.getLicenseId();
	}
	
	private ILicense readLicense(File licenseFile) {
		log.info("Reading license file...");
		log.info(String.format("File path: %s", licenseFile.getAbsolutePath()));
		License readLicense = new License();
		try {
			LicenseDto licenseDto = objectMapper.readValue(licenseFile, LicenseDto.class);
			String licenseId = getLicenseId();
			log.info("License id: '{}'", licenseId);
			LicenseChecksumService licenseChecksumService = new LicenseChecksumService();
			LicenseValidator licenseValidator = new LicenseValidator(context, licenseDto, licenseId, licenseChecksumService);
			// The cast holds because the validator builds its result through
			// LicenseMapper.fromDto, which returns a License.
			readLicense = (License) licenseValidator.proceed();
			log.info("License key successfully read.");
		} catch (Exception e) {
			LicenseValid licenseValid = new LicenseValid(false, "Cannot read license key. File probably corrupted.");
			readLicense.setLicenseValid(licenseValid);
			log.error(e.getMessage(), e);
			log.warn("Cannot read license key. File probably corrupted.");
		}
		return readLicense;
	}
	
	public ILicense rereadLicense() {
		File licenseFile = getLicenseFile();
		if (!licenseFile.exists()) {
			log.info("License file not present, creating demo license key...");
			createDemoLicenseKey();
		}
		lastModifiedTime = licenseFile.lastModified();
		license = readLicense(licenseFile);
		return license;
		
	}
	
	/**
	 * The bytes are stored unchecked, and validity is judged only by the reread that follows.
	 * Unlike writeLicense, I/O errors propagate to the caller here.
	 */
	public ILicense importLicenseKey(byte[] content) throws IOException {
		Files.createDirectories(Paths.get(envContext.getAppSettingsDirPath()));
		Files.write(getLicenseFile().toPath(), content);
		return rereadLicense();
	}

	private void createDemoLicenseKey() {
		IVersionInfo appVersion = envContext.getAppVersion();
		// A development build gets a default VersionInfo. Otherwise the ceiling is the next major
		// version, so app version 3.2.1 gives a limit of 4.0.0.
		VersionInfo versionLimit = VersionInfo.isDevelopment(appVersion) ? new VersionInfo() :
				new VersionInfo(appVersion.getMajor() + 1, 0, 0);
		LicenseDto demoLicenseDto = new LicenseDto(
				LicenseType.DEMO,
				// returning year 999999999
				LocalDate.MAX,
				envContext.getAppID(),
				this.licenseIdService.getLicenseId(),
				"",
				new LicenseTarget(demoLicenseTargetType, 0),
				versionLimit,
				""
			);
		writeLicense(demoLicenseDto);
	}
	
	private void writeLicense(LicenseDto licenseDto) {
		try {
			Files.createDirectories(Paths.get(envContext.getAppSettingsDirPath()));
			objectMapper.writeValue(getLicenseFile(), licenseDto);
		} catch (IOException e) {
			// Write errors are only logged, so the license file may still be missing afterwards.
			log.error(e.getMessage(), e); 
		}
	}
	
	public void writeLicenseId(String licenseId) {
		// Null or empty IDs are silently ignored, which keeps any stored ID in place.
		if(!Strings.isNullOrEmpty(licenseId)) {
			this.licenseIdService.writeLicenseId(licenseId);
		}
	}
	
}
