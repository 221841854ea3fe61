package msh.zr.node;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Token and TLS certificate of an agent node. Both are created locally on
 * first start.
 *
 * Token and keystore password end up in plain text files with owner-only
 * permissions.
 *
 * The certificate comes from `keytool`, the JDK tool next to every JVM.
 * `fingerprint()` returns the SHA-256 fingerprint of that certificate.
 */
@Slf4j
public final class NodeCredentials {
	/** The alias the keytool will use for the self-signed certificate */
	public static final String KEY_ALIAS = "msh-zr-node";

	/**
	 * 32 random bytes become 43 Base64 URL characters without padding.
	 */
	private static final int TOKEN_BYTES = 32;
	private static final int CERTIFICATE_DAYS = 3650;

	/** We transfer the keystore password using an environment variable */
	private static final String STOREPASS_ENV = "MSH_ZR_NODE_STOREPASS";
	private static final Set<PosixFilePermission> OWNER_ONLY =
			PosixFilePermissions.fromString("rw-------");

	/** The error text when the keystore exists but its password file is missing */
	static final String MISSING_PASSWORD =
			"%s exists but %s is missing. Restore the password file, or delete the keystore "
			+ "to create a new certificate and then remove and add the server again on the Servers page.";

	private static final Pattern IP_ADDRESS = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
	private static final SecureRandom RANDOM = new SecureRandom();

	private NodeCredentials() {
		// Helper class
	}

	/**
	 * Reads the node token or creates one at first start. An empty file always counts
	 * as lost and triggers a regeneration.
	 *
	 * @param tokenFile the token file
	 * @return the node token
	 * @throws IOException when the file cannot be read or written
	 */
	public static String ensureToken(Path tokenFile) throws IOException {
		if (Files.isRegularFile(tokenFile)) {
			// Permissions are tightened on every start, before the content is read.
			ownerOnly(tokenFile);
			// trim() drops the line separator that writeSecret appends.
			String stored = Files.readString(tokenFile, StandardCharsets.UTF_8).trim();
			if (!stored.isEmpty()) {
				return stored;
			}
			log.warn("{} is empty, generating a new node token", tokenFile);
		}
		String token = randomSecret();
		writeSecret(tokenFile, token);
		log.info("Generated the node token in {}", tokenFile);
		return token;
	}

	/**
	 * Reads keystore password and TLS certificate or creates both at first start.
	 * A keystore without its password file is an error.
	 *
	 * @param keystoreFile the PKCS12 keystore
	 * @param passwordFile the file containing the keystore password
	 * @return the keystore password
	 * @throws IOException when the files cannot be read or written, or keytool fails
	 * @throws InterruptedException when waiting for keytool is interrupted
	 */
	public static String ensureKeystore(Path keystoreFile, Path passwordFile)
			throws IOException, InterruptedException {
		// Only the keystore decides: a password file without a keystore is overwritten by a new
		// one.
		if (Files.isRegularFile(keystoreFile)) {
			if (!Files.isRegularFile(passwordFile)) {
				throw new IOException(MISSING_PASSWORD.formatted(keystoreFile, passwordFile));
			}
			ownerOnly(keystoreFile);
			ownerOnly(passwordFile);
			return Files.readString(passwordFile, StandardCharsets.UTF_8).trim();
		}
		String password = randomSecret();
		// keytool does not create missing parent directories.
		Files.createDirectories(keystoreFile.toAbsolutePath().getParent());
		String host = hostName();
		List<String> command = List.of(
				keytool().toString(),
				"-genkeypair", "-alias", KEY_ALIAS,
				"-keyalg", "RSA", "-keysize", "2048",
				"-validity", String.valueOf(CERTIFICATE_DAYS),
				"-storetype", "PKCS12",
				"-keystore", keystoreFile.toAbsolutePath().toString(),
				"-storepass:env", STOREPASS_ENV,
				"-dname", "CN=" + host,
				"-ext", "san=" + subjectAlternativeName(host));
		// Merging stderr into stdout lets one read collect all output, so no unread pipe can block
		// keytool.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// The password reaches keytool through the environment ("-storepass:env"), not as a
		// command line argument.
		builder.environment().put(STOREPASS_ENV, password);
		Process process = builder.start();
		// This read returns only when keytool closes its output, so the two-minute wait below
		// starts after that.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// exitValue() is only evaluated when waitFor() returned true.
		if (!process.waitFor(2, TimeUnit.MINUTES) || process.exitValue() != 0) {
			throw new IOException("keytool could not create " + keystoreFile + ": " + output.trim());
		}
		ownerOnly(keystoreFile);
		// Written only after keytool succeeded; if this write fails, the next start ends with
		// MISSING_PASSWORD.
		writeSecret(passwordFile, password);
		log.info("Generated the node certificate for {} in {}", host, keystoreFile);
		return password;
	}

	/**
	 * The SHA-256 fingerprint of the node certificate.
	 *
	 * @param keystoreFile the PKCS12 keystore
	 * @param password the keystore password
	 * @return fingerprint as upper case hex bytes separated by colons
	 * @throws IOException when the keystore cannot be read
	 * @throws GeneralSecurityException when the certificate cannot be determined
	 */
	public static String fingerprint(Path keystoreFile, String password)
			throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystoreFile)) {
			keyStore.load(in, password.toCharArray());
		}
		// The keystore must hold an entry under KEY_ALIAS, the alias used at generation.
		Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
		// 32 digest bytes give 32 two-digit groups joined by colons, 95 characters in all.
		return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
	}

	/**
	 * Compares a presented token with the expected one in constant time.
	 *
	 * @param expected the node token
	 * @param presented the token delivered in the request header
	 * @return true only when both match
	 */
	public static boolean tokenMatches(String expected, String presented) {
		// The timing does not depend on where the first difference lies; different lengths give
		// false.
		return MessageDigest.isEqual(
				expected.getBytes(StandardCharsets.UTF_8),
				presented.getBytes(StandardCharsets.UTF_8));
	}

	private static String randomSecret() {
		byte[] bytes = new byte[TOKEN_BYTES];
		RANDOM.nextBytes(bytes);
		// The URL alphabet has no '+' or '/', so the value goes into a header or a file without
		// escaping.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static void writeSecret(Path file, String secret) throws IOException {
		Files.createDirectories(file.toAbsolutePath().getParent());
		// Delete and recreate so the owner-only permissions apply at creation; createFile() fails
		// on an existing file.
		Files.deleteIfExists(file);
		if (isPosix(file)) {
			// The secret is never readable by others, not even briefly between creation and chmod.
			Files.createFile(file, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
		} else {
			// File systems without POSIX permissions keep their default access rights.
			Files.createFile(file);
		}
		Files.writeString(file, secret + System.lineSeparator(), StandardCharsets.UTF_8);
	}

	private static void ownerOnly(Path file) throws IOException {
		if (isPosix(file) && !Files.getPosixFilePermissions(file).equals(OWNER_ONLY)) {
			Files.setPosixFilePermissions(file, OWNER_ONLY);
		}
	}

	private static boolean isPosix(Path file) {
		return file.toAbsolutePath().getFileSystem().supportedFileAttributeViews().contains("posix");
	}

	private static Path keytool() {
		// keytool.exe on Windows, keytool elsewhere, both in the bin directory of the running Java
		Path bin = Path.of(System.getProperty("java.home"), "bin");
		Path windows = bin.resolve("keytool.exe");
		// keytool.exe is preferred when present.
		return Files.isRegularFile(windows) ? windows : bin.resolve("keytool");
	}

	/**
	 * The subject alternative name for the own certificate: an IPv4 address or anything
	 * containing a colon counts as IP address, everything else as DNS name.
	 *
	 * @param host the host name or IP address under which the node is reachable
	 * @return the argument for "-ext", of the shape dns:NAME or ip:ADDRESS
	 */
	static String subjectAlternativeName(String host) {
		// Drop an IPv6 zone id after a percent sign
		if (IP_ADDRESS.matcher(host).matches() || host.contains(":")) {
			// For example "fe80::1%eth0" becomes "ip:fe80::1".
			return "ip:" + host.replaceFirst("%.*$", "");
		}
		return "dns:" + host;
	}

	private static String hostName() {
		try {
			// When the reverse lookup fails this can be an address literal, which is why
			// subjectAlternativeName also handles IPs.
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException ex) {
			log.debug("Host name not available for the node certificate", ex);
			// This name becomes both the CN and the SAN of the certificate.
			return "localhost";
		}
	}
}
