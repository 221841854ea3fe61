/*
 * Reads two start arguments, makes sure the node token and, with HTTPS on, the keystore exist on
 * disk, then starts Spring Boot with SSL defaults and a NodeSecurity bean. The order matters: the
 * keystore must exist before its fingerprint can be read, and both token and fingerprint must be
 * known before the context starts so the bean can be registered.
 */
package msh.zr.node;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.ZrApp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.SimpleCommandLinePropertySource;

/**
 * Boots one agent node.
 *
 * What `main()` does:
 *  - read start arguments from the command line
 *  - decide where on disk the token and the certificate go (NodePaths)
 *  - create token and certificate on first start (NodeCredentials)
 *  - configure HTTPS with the node certificate, register the node
 *    credentials as a bean, then hand over to the generic SpringApplication
 */
@SpringBootApplication
@Slf4j
public class NodeApplication {

	public static void main(String[] args) throws Exception {
		SimpleCommandLinePropertySource commandLine = new SimpleCommandLinePropertySource(args);
		String installDir = valueOr(commandLine, "msh.zr.install.dir", ".");
		// Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
		// "yes" switches HTTPS off.
		boolean sslEnabled = Boolean.parseBoolean(valueOr(commandLine, "msh.zr.node.ssl.enabled", "true"));

		// Only the token and keystore paths are used here, so both database paths are passed as
		// null.
		NodePaths paths = NodePaths.of(installDir, null, null);
		log.info("{} node {}", "MSH Zimbra Rules", ZrApp.version().toString(3));

		String token = NodeCredentials.ensureToken(paths.tokenFile());
		Map<String, Object> defaults = new HashMap<>();
		// Stays empty when HTTPS is off, which NodeSecurity reports as no certificate.
		String fingerprint = "";
		if (sslEnabled) {
			String storePassword = NodeCredentials.ensureKeystore(paths.keystoreFile(), paths.keystorePasswordFile());
			fingerprint = NodeCredentials.fingerprint(paths.keystoreFile(), storePassword);
			defaults.put("server.ssl.enabled", "true");
			// Made absolute at startup, so a relative install directory such as "." is fixed to
			// the current working directory.
			defaults.put("server.ssl.key-store", absolute(paths.keystoreFile()));
			defaults.put("server.ssl.key-store-type", "PKCS12");
			defaults.put("server.ssl.key-store-password", storePassword);
			defaults.put("server.ssl.key-alias", NodeCredentials.KEY_ALIAS);
			log.info("Certificate fingerprint (SHA-256): {}", fingerprint);
		} else {
			log.warn("HTTPS is switched off, the node API is served over plain HTTP.");
		}

		NodeSecurity security = new NodeSecurity(token, fingerprint);

		SpringApplication application = new SpringApplication(NodeApplication.class);
		// Default properties have the lowest precedence in Spring Boot, so command line or
		// configuration values can still override these SSL settings.
		application.setDefaultProperties(defaults);
		// Initializers run before the context refreshes, so beans that inject nodeSecurity can
		// find it; the cast fixes the lambda's generic type.
		application.addInitializers((ApplicationContextInitializer<ConfigurableApplicationContext>) context ->
				context.getBeanFactory().registerSingleton("nodeSecurity", security));
		application.run(args);
	}

	private static String valueOr(SimpleCommandLinePropertySource commandLine, String name, String defaultValue) {
		// Treats a blank value such as "--msh.zr.install.dir=" like an absent one, falling back to
		// the default.
		return Optional.ofNullable(commandLine.getProperty(name))
				.filter(value -> !value.isBlank())
				.orElse(defaultValue);
	}

	private static String absolute(Path path) {
		return path.toAbsolutePath().normalize().toString();
	}
}
