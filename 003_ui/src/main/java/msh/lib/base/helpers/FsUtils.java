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
}
