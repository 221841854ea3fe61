package msh.lib.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import msh.lib.base.iface.IVersionInfo;

/**
 * Reads the application version from a properties resource
 *
 */
@Slf4j
@UtilityClass
public class VersionResource {

	/**
	 * Loads the version from a properties resource
	 *
	 * @param anchor    - class whose package holds the resource
	 * @param resource  - properties resource name
	 * @return parsed version, or 0.0.0 when the resource is missing
	 */
	public IVersionInfo load(final Class<?> anchor, final String resource) {
		// Every failure in text() returns "", which parses to 0.0.0 and so reads as a development
		// version.
		return new VersionInfo(text(anchor, resource));
	}

	/**
	 * Reads the version text from a properties resource
	 *
	 * @param anchor    - class whose package holds the resource
	 * @param resource  - properties resource name
	 * @return version text, or empty string when the resource is missing or unfiltered
	 */
	public String text(final Class<?> anchor, final String resource) {

		// A name without a leading '/' resolves in the anchor's package. A missing resource yields
		// null here, not an exception.
		try (InputStream in = anchor.getResourceAsStream(resource)) {
			if (Objects.isNull(in)) {
				log.warn("Version file {} not found next to {}.", resource, anchor.getName());
				return "";
			}
			Properties properties = new Properties();
			properties.load(in);
			String value = properties.getProperty("version", "").strip();
			// An unsubstituted "${...}" placeholder is treated like a missing file rather than
			// parsed.
			if (value.contains("${")) {
				log.warn("Version file {} was not filtered by the build: {}", resource, value);
				return "";
			}
			return value;
		} catch (IOException e) {
			log.warn("Cannot read version file {}: {}", resource, e.getMessage());
			return "";
		}
	}
}
