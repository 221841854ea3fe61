/*
 * Builds the CLI version line from a fixed application name, the version reported by ZrApp, and
 * the build number and timestamp from a classpath properties resource. The constructor loads that
 * resource once, and any missing key falls back to "unknown".
 */
package msh.zr.cli;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import msh.zr.core.ZrApp;

/**
 * Read-only build/version info for the CLI, read from the two keys of
 * {@code /build.properties}.
 */
@Slf4j
@Getter
public class BuildInfo {

	private static final String RESOURCE = "/build.properties";
	private static final String UNKNOWN = "unknown";

	private final String appName;
	private final String appVersion;
	private final String buildVersion;
	private final String buildTimestamp;

	public BuildInfo() {
		Properties properties = load();
		appName = "MSH Zimbra Rules";
		appVersion = ZrApp.version().toString(3);
		buildVersion = properties.getProperty("build.version", UNKNOWN);
		buildTimestamp = properties.getProperty("build.timestamp", UNKNOWN);
	}

	public String versionLine() {
		// With no resource on the classpath, the line ends "(build unknown, unknown)".
		return "%s %s (build %s, %s)".formatted(appName, appVersion, buildVersion, buildTimestamp);
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
			// A missing resource gives a null stream, so empty properties are returned and nothing
			// is logged.
			if (Objects.nonNull(in))
				properties.load(in);
		} catch (IOException e) {
			log.warn("Cannot read {}", RESOURCE, e); // unknown build-info fields stay "unknown"
		}
		return properties;
	}

}
