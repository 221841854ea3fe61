package msh.app.license.lib.id;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Makes a new license id for an installation, in the form of LicenseManager.LICENSE_DEF_TOKEN: two, four
 * and four upper-case hexadecimal digits, e.g. "3F-09A1-C27E".
 */
public class LicenseIdGenerator {

	private final SecureRandom random = new SecureRandom();

	public String generate() {
		byte[] bytes = new byte[5];
		random.nextBytes(bytes);
		String hex = HexFormat.of().withUpperCase().formatHex(bytes);
		return "%s-%s-%s".formatted(hex.substring(0, 2), hex.substring(2, 6), hex.substring(6));
	}

}
