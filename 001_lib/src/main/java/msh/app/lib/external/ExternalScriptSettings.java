package msh.app.lib.external;

import java.nio.file.Path;
import java.util.Optional;

/**
 * The settings of external scripts, configured globally for the whole application.<br>
 * External scripts are disabled by default, they are turned on only when a directory with the allowed scripts is
 * configured.
 *
 * @param scriptsDirectory if present, the only directory from which scripts run
 * @param maxConcurrent at how many scripts at once, a value below one is treated as one
 */
public record ExternalScriptSettings(Optional<Path> scriptsDirectory, int maxConcurrent) {

	/** At how many scripts at once, when not configured otherwise. */
	public static final int DEFAULT_MAX_CONCURRENT = 5;

	/** @return the settings with external scripts turned off */
	public static ExternalScriptSettings disabled() {
		return new ExternalScriptSettings(Optional.empty(), DEFAULT_MAX_CONCURRENT);
	}

	/**
	 * Creates the script settings from the configured values.
	 *
	 * @param scriptsDirectory the configured directory with the allowed scripts
	 * @param maxConcurrent at how many scripts at once
	 * @return the script settings
	 */
	public static ExternalScriptSettings of(String scriptsDirectory, int maxConcurrent) {

		// A null, empty or whitespace only directory leaves scripts disabled. The path is not
		// checked for existence here.
		var directory = Optional.ofNullable(scriptsDirectory)
						.map(String::trim)
						.filter(value -> !value.isEmpty())
						.map(Path::of);

		// The limit is at least 1: 0 or -3 become 1, so the executor semaphore always has a permit
		// to give.
		return new ExternalScriptSettings(directory, Math.max(1, maxConcurrent));
	}

	/** @return are external scripts configured to run? */
	public boolean enabled() {
		return scriptsDirectory.isPresent();
	}
}
