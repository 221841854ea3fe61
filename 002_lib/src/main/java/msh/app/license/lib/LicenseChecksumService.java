package msh.app.license.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import msh.app.lib.license.LicenseTarget;
import msh.app.license.lib.dto.LicenseDto;
import msh.lib.base.VersionInfo;

/**
 * Checks the checksum that a license file carries over its fields, so that a license changed by hand
 * is told apart from the one that was issued.
 */
public class LicenseChecksumService {

	private static final String ALGORITHM = "SHA-256";
	private static final String SEPARATOR = "|";

	/** True when the checksum of the license file matches its fields. */
	public boolean verify(LicenseDto licenseDto) {
		String checksum = licenseDto.getChecksum();
		if (Objects.isNull(checksum) || checksum.isBlank()) {
			return false;
		}
		try {
			return MessageDigest.isEqual(digest(licenseDto), HexFormat.of().parseHex(checksum.strip()));
		} catch (IllegalArgumentException e) {
			// not a hexadecimal checksum
			return false;
		}
	}

	/**
	 * SHA-256 over the license fields in a fixed order, joined with '|'; a missing field counts as
	 * "null".
	 */
	private static byte[] digest(LicenseDto licenseDto) {
		Optional<LicenseTarget> target = Optional.ofNullable(licenseDto.getLicenseTarget());
		String fields = Stream.of(
				licenseDto.getLicenseType(),
				licenseDto.getExpiryDate(),
				licenseDto.getApplicationId(),
				licenseDto.getLicenseId(),
				licenseDto.getLicensedTo(),
				target.map(LicenseTarget::licenseTargetType).orElse(null),
				target.map(LicenseTarget::value).orElse(null),
				Optional.ofNullable(licenseDto.getVersionLimit()).map(VersionInfo::toString).orElse(null))
			.map(String::valueOf)
			.collect(Collectors.joining(SEPARATOR));
		try {
			return MessageDigest.getInstance(ALGORITHM).digest(fields.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}
