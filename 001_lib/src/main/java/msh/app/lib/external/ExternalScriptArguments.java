package msh.app.lib.external;

import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads the command line arguments turning on external scripts.
 *
 */
@Slf4j
@UtilityClass
public class ExternalScriptArguments {

	/** Argument holding the directory with the allowed external scripts, required to enable them. */
	public static final String ARG_SCRIPTS_DIR = "scripts-dir";

	/** Argument holding at how many external scripts may be running at once. */
	public static final String ARG_SCRIPTS_MAX_CONCURRENT = "scripts-max-concurrent";

	/**
	 * Builds the executor running the external scripts configured by the arguments, while reporting whether external
	 * scripts are enabled through the <code>-scripts-dir</code> argument.
	 *
	 * @param arguments the parsed command line arguments
	 * @return the executor to run scripts with
	 */
	public static ScriptProcessExecutor executor(Map<String, String> arguments) {

		// A missing or non numeric limit falls back to 5. ExternalScriptSettings.of lifts zero or
		// negative values to 1.
		var settings = ExternalScriptSettings.of(
										arguments.get(ARG_SCRIPTS_DIR),
										NumberUtils.toInt(arguments.get(ARG_SCRIPTS_MAX_CONCURRENT), 5));

		settings.scriptsDirectory().ifPresentOrElse(
										directory -> {
											log.info("-{}: {} (at most {} scripts at once)", ARG_SCRIPTS_DIR, directory, settings.maxConcurrent());
											// A missing directory only warns at startup. Every
											// later run is refused by ScriptPathPolicy, because
											// resolving the directory fails.
											if (!Files.isDirectory(directory)) {
												log.warn("The scripts directory {} does not exist, no script can run", directory);
											}
										},
										() -> log.info("External scripts are disabled (no -{})", ARG_SCRIPTS_DIR));

		return new ScriptProcessExecutor(settings);
	}

	/**
	 * The directory with the allowed external scripts.
	 *
	 * @param arguments the parsed command line arguments
	 * @return if present, the directory with the allowed external scripts
	 */
	public static Optional<String> scriptsDirectory(Map<String, String> arguments) {
		// A blank argument counts as absent, as it does in ExternalScriptSettings.of.
		return Optional.ofNullable(arguments.get(ARG_SCRIPTS_DIR)).filter(value -> !value.isBlank());
	}
}
