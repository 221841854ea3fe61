package msh.app.lib.external;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.experimental.UtilityClass;

/**
 * Decides whether a file may be started as an external script.<br>
 * Only files inside the configured scripts directory run.
 *
 */
@UtilityClass
public class ScriptPathPolicy {

	/** The text reported when the optional scripts directory has not been given. */
	public static final String NOT_ENABLED = "External scripts are not enabled on this server";

	/** POSIX permissions under which a script file may be changed by other users. */
	private static final Set<PosixFilePermission> WRITABLE_BY_OTHERS = Set.of(PosixFilePermission.GROUP_WRITE,
									PosixFilePermission.OTHERS_WRITE);

	/**
	 * Checks whether the given script may be started, relative paths are resolved inside the scripts directory, links
	 * are resolved before the containment check.
	 *
	 * @param settings the external script settings
	 * @param scriptPath the given script path
	 * @return the allowed script, normalized with links resolved
	 * @throws RefusedException when the script must not be started, the exception message is a user facing explanation
	 */
	public static Path check(ExternalScriptSettings settings, String scriptPath) throws RefusedException {

		if (!settings.enabled()) {
			throw new RefusedException(NOT_ENABLED);
		}

		var requested = Optional.ofNullable(scriptPath).map(String::trim).orElse("");
		if (requested.isEmpty()) {
			throw new RefusedException("No script given");
		}

		try {

			// The directory is resolved to its real path so both sides of the containment check
			// are compared without links. A missing directory throws here and is reported as
			// cannot be checked.
			var directory = settings.scriptsDirectory().orElseThrow().toRealPath();

			var given = Path.of(requested);
			// Absolute paths are accepted, but they still have to end up inside the directory
			// below.
			var candidate = given.isAbsolute() ? given : directory.resolve(given);

			// Checked before toRealPath to give a clearer message than NoSuchFileException.
			if (!Files.exists(candidate)) {
				throw new RefusedException("'%s' does not exist".formatted(requested));
			}

			// Links and ".." are resolved, so "../x" or a link inside the directory pointing
			// outside ends up outside and is refused.
			var script = candidate.toRealPath();

			// Path.startsWith compares whole name elements, so /srv/scripts2/a is not inside
			// /srv/scripts. The directory itself is not a script.
			if (script.startsWith(directory) == false || script.equals(directory)) {
				throw new RefusedException("'%s' is outside the scripts directory %s".formatted(requested, directory));
			}

			if (!Files.isRegularFile(script)) {
				throw new RefusedException("'%s' is not a file".formatted(requested));
			}

			if (!Files.isExecutable(script)) {
				throw new RefusedException("'%s' is not executable".formatted(requested));
			}

			// This is null on file systems without POSIX attributes, where the writable check is
			// skipped.
			var posix = Files.getFileAttributeView(script, PosixFileAttributeView.class);

			if (Objects.nonNull(posix)) {
				if (posix.readAttributes().permissions().stream().anyMatch(WRITABLE_BY_OTHERS::contains)) {
					throw new RefusedException("'%s' can be changed by other users (group or world writable)".formatted(requested));
				}
			}

			return script;

		} catch (IOException exception) {
			throw new RefusedException("'%s' cannot be checked: %s".formatted(requested, exception.getMessage()));
		}
	}

	/** Why a script is not allowed to be started, the message is a user facing explanation. */
	public static class RefusedException extends Exception {

		/**
		 * @param message a user facing explanation
		 */
		public RefusedException(String message) {
			super(message);
		}
	}
}
