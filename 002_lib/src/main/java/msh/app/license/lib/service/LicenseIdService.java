package msh.app.license.lib.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

import msh.app.license.lib.id.LicenseIdGenerator;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * The license id of this installation, kept in the file license.id of the settings directory. It is
 * generated on first use and then read from the file, so a license id pushed there by the web admin is
 * taken too.
 */
@Slf4j
public class LicenseIdService {

	public static final String LICENSE_ID_FILE_NAME = "license.id";

	private final IEnvContext envContext;
	private final LicenseIdGenerator licenseIdGenerator;

	public LicenseIdService(IContext context, LicenseIdGenerator licenseIdGenerator) {
		this.envContext = context.getAs(IEnvContext.class);
		this.licenseIdGenerator = licenseIdGenerator;
	}

	public synchronized String getLicenseId() {
		Path file = getLicenseIdFile();
		if (Files.exists(file)) {
			String licenseId = readLicenseId(file);
			if (!licenseId.isEmpty()) {
				return licenseId;
			}
		}
		String licenseId = licenseIdGenerator.generate();
		log.info("Generated license id '{}'", licenseId);
		writeLicenseId(licenseId);
		return licenseId;
	}

	public synchronized void writeLicenseId(String licenseId) {
		try {
			Files.createDirectories(getLicenseIdFile().getParent());
			Files.writeString(getLicenseIdFile(), licenseId, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// As with the license key, errors are only logged.
			log.error(e.getMessage(), e);
		}
	}

	/** A stored id that cannot be read is never replaced by a new one. */
	private static String readLicenseId(Path file) {
		try {
			return Files.readString(file, StandardCharsets.UTF_8).strip();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private Path getLicenseIdFile() {
		return Paths.get(envContext.getAppSettingsDirPath(), LICENSE_ID_FILE_NAME);
	}

}
