package msh.app.lib.external;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * All that is needed to run an external script.
 *
 * @param origin shown when the script cannot be run, where the script came from
 * @param script the script to run, resolved relative to the allowed scripts directory
 * @param arguments the arguments of the script
 * @param environment the environment variables of the script, on top of `PATH` and the other passthrough ones
 * @param stdin if present, is feed to the script on standard input and then the stream is closed, so the script ends
 * @param timeout at most how long may the script run, including the time waiting for a running slot
 * @param maxOutputBytes at most how many bytes of each output stream is kept
 */
public record ScriptRunRequest(
				String origin,
				String script,
				List<String> arguments,
				Map<String, String> environment,
				Optional<Path> stdin,
				Duration timeout,
				int maxOutputBytes) {

	/** At most this much of each output stream is kept. */
	public static final int DEFAULT_MAX_OUTPUT_BYTES = 64 * 1024;

	/** @return how the script runs on the shell, for log messages */
	public String commandLine() {
		// Joined with plain spaces and no quoting, for logs only. The process receives the
		// arguments as separate items.
		return arguments.isEmpty() ? script : script + " " + String.join(" ", arguments);
	}
}
