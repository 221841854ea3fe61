package msh.lib.base.helpers;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * File system helpers
 *
 */
public final class FsUtils {

	private FsUtils() {}

	/**
	 * Joins path parts with the separator of the file system
	 *
	 * @param parts - the first part, then the names below it, e.g. "/opt/zr", "var", "log"
	 * @return the joined path
	 */
	public static String combinePath(final String... parts) {
		return Path.of(parts[0], Arrays.copyOfRange(parts, 1, parts.length)).toString();
	}

	/**
	 * Replaces the characters that a file name cannot hold (control characters and <>:"|?*)
	 *
	 * @param name        - the name
	 * @param replacement - what stands for each such character
	 * @param separators  - whether the path separators / and \ are replaced too, so that the name stays one file
	 * @return the name that can be used as a file name
	 */
	public static String escapeInvalidCharacters(final String name, final String replacement, final boolean separators) {
		return name.replaceAll(separators ? "[\\p{Cntrl}<>:\"|?*/\\\\]" : "[\\p{Cntrl}<>:\"|?*]", replacement);
	}
}
