package msh.app.lib.external;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs the external scripts of the external script conditions and process steps.
 *
 */
@Slf4j
public class ScriptProcessExecutor {

	/** At most one failure warning per the same script and outcome in a minute. */
	static final Duration WARN_INTERVAL = Duration.ofMinutes(1);

	/** Whether the server runs on Windows. */
	private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

	/** The environment variables which may be passed on from the server environment to an external script. */
	private static final List<String> INHERITED = WINDOWS
									? List.of("PATH", "PATHEXT", "SystemRoot", "ComSpec", "TEMP", "TMP")
									: List.of("PATH", "LANG");

	/** Reads the output of the external scripts. */
	private static final ExecutorService READERS = Executors.newVirtualThreadPerTaskExecutor();

	/** At most this much is waited for a stream to end or a killed process to exit. */
	private static final Duration DRAIN_WAIT = Duration.ofSeconds(1);

	@Getter
	private final ExternalScriptSettings settings;
	private final Semaphore permits;
	private final Map<String, Long> lastWarned = new ConcurrentHashMap<>();

	public ScriptProcessExecutor(ExternalScriptSettings settings) {
		this.settings = settings;
		// Fair permits are handed out in arrival order, so a waiting request is not overtaken by
		// later ones.
		permits = new Semaphore(Math.max(1, settings.maxConcurrent()), true);
	}

	/** @return an executor with external scripts turned off */
	public static ScriptProcessExecutor disabled() {
		return new ScriptProcessExecutor(ExternalScriptSettings.disabled());
	}

	/**
	 * Runs an external script, failure and timeout are reported as the outcome of the script, never thrown. A problem is
	 * added to the application log.
	 *
	 * @param request the external script to run
	 * @return the outcome of the script
	 */
	public ScriptRunResult run(ScriptRunRequest request) {

		Path script;

		try {
			script = ScriptPathPolicy.check(settings, request.script());
		} catch (ScriptPathPolicy.RefusedException refused) {
			return warned(request, ScriptRunResult.refused(refused.getMessage()));
		}

		var started = System.nanoTime();

		try {
			// The wait for a permit is bounded by the whole timeout. The try that releases begins
			// only after a permit is held, so a failed or interrupted wait never releases a permit
			// it did not take.
			if (permits.tryAcquire(request.timeout().toMillis(), TimeUnit.MILLISECONDS) == false) {
				return warned(request, ScriptRunResult.failed("too many external scripts are running at once (limit %d)".formatted(settings.maxConcurrent()), elapsed(started)));
			}
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			// Restores the interrupt flag for the caller. This outcome is not passed to warned and
			// is not logged.
			return ScriptRunResult.failed("interrupted while waiting to run", elapsed(started));
		}

		try {

			// the time spent waiting for a free slot counts to the timeout

			var remaining = request.timeout().minus(elapsed(started));

			// E.g. a 10 s timeout with 10.2 s spent waiting leaves -0.2 s, so the script is
			// reported as timed out without being started.
			if (remaining.isNegative() || remaining.isZero()) {
				return warned(request, ScriptRunResult.timedOut(elapsed(started), "", ""));
			}

			return warned(request, execute(script, request, remaining, started));

		} finally {
			permits.release();
		}
	}

	/**
	 * Starts and runs a permitted script.
	 *
	 * @param script the permitted script
	 * @param request the external script to run
	 * @param timeout what may be left before the timeout is reached
	 * @param started the start time, only for measuring the duration
	 * @return the outcome of the script
	 */
	private ScriptRunResult execute(Path script, ScriptRunRequest request, Duration timeout, long started) {

		var command = new ArrayList<String>();
		// The real path from the policy is the command, so no PATH lookup happens. Arguments go as
		// separate items without a shell, so spaces or quotes in them are not interpreted.
		command.add(script.toString());
		command.addAll(request.arguments());

		// Scripts run with their own directory as the working directory.
		var builder = new ProcessBuilder(command).directory(script.getParent().toFile());

		// only the listed variables of the server environment are passed on, the request adds its own

		var environment = builder.environment();
		var inherited = INHERITED.stream()
						.filter(environment::containsKey)
						.collect(Collectors.toMap(Function.identity(), environment::get, (first, second) -> first));
		// The server environment is cleared so that only the listed variables reach the script.
		environment.clear();
		environment.putAll(inherited);
		// Added last, so request variables override inherited ones of the same name.
		environment.putAll(request.environment());

		// if present, the file is fed to the script on standard input

		request.stdin().map(Path::toFile).ifPresent(builder::redirectInput);

		Process process;

		try {
			process = builder.start();
		} catch (IOException exception) {
			return ScriptRunResult.failed("could not be started: " + exception.getMessage(), elapsed(started));
		}
		// Readers start right after the process and before the wait. Otherwise a script filling
		// the pipe buffer would block and always hit the timeout.
		var output = new OutputReader(process.getInputStream(), request.maxOutputBytes());
		var errorOutput = new OutputReader(process.getErrorStream(), request.maxOutputBytes());

		try {

			// with no stdin part the script must not wait for input, close its stdin right away

			if (request.stdin().isEmpty()) {
				// Closing stdin gives a script that reads it end of file at once, instead of
				// waiting until the timeout.
				process.getOutputStream().close();
			}

			// After a kill, the kill wait and each finish take at most DRAIN_WAIT, so a timeout
			// can last up to about three DRAIN_WAIT longer than requested.
			if (process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS) == false) {
				kill(process);
				return ScriptRunResult.timedOut(elapsed(started), output.finish(), errorOutput.finish());
			}

			// exitValue cannot throw here, because waitFor returned true.
			return ScriptRunResult.completed(process.exitValue(), output.finish(), errorOutput.finish(), elapsed(started));

		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			kill(process);
			output.finish();
			errorOutput.finish();
			return ScriptRunResult.failed("interrupted while running", elapsed(started));
		} catch (IOException exception) {
			kill(process);
			output.finish();
			errorOutput.finish();
			return ScriptRunResult.failed(exception.getMessage(), elapsed(started));
		}
	}

	/**
	 * Stops a process and everything it started, so that a script spawning workers gives up its output streams too.
	 *
	 * @param process the script process
	 */
	private static void kill(Process process) {

		// Descendants are killed first, since a surviving child holding the inherited pipes would
		// keep the readers open.
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();

		try {
			// Waits briefly for the exit. A process still alive after that is left to end on its
			// own.
			process.waitFor(DRAIN_WAIT.toMillis(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Writes at most one warning per the same script and outcome in a minute, the condition gets false for every script
	 * problem, a busy rule must not fill the log with the same warning for every message.
	 *
	 * @param request the external script run
	 * @param result the outcome of the script
	 * @return the same outcome of the script
	 */
	private ScriptRunResult warned(ScriptRunRequest request, ScriptRunResult result) {
		// Only results that are not completed reach the throttled log below.
		if (result.completed()) {
			return result;
		}

		// There is one key per script and outcome, so a timeout and a refusal of the same script
		// are warned about separately. The map keeps one entry per distinct key.
		var key = request.script() + "|" + result.outcome();
		var when = System.nanoTime();
		var last = lastWarned.get(key);

		// Comparing nanoTime differences stays correct across counter wrap. Repeats within the
		// interval go to debug level.
		if (Objects.nonNull(last) && (when - last) < WARN_INTERVAL.toNanos()) {
			log.debug("{}: {} {}", request.origin(), request.commandLine(), result.problem());
		} else {
			lastWarned.put(key, when);
			log.warn("{}: {} {} - the condition does not match unless the rule matches on error", request.origin(), request.commandLine(), result.problem());
		}

		return result;
	}

	/**
	 * nanoTime is monotonic, so wall clock changes do not affect durations or timeouts.
	 */
	private static Duration elapsed(long started) {
		return Duration.ofNanos(System.nanoTime() - started);
	}

	/**
	 * Drains a script output stream to the memory and keeps only the first bytes. It must drain even the ignored output,
	 * if the stream stops being read, the script blocks forever on its output.
	 */
	private static final class OutputReader {

		private final InputStream stream;
		private final int maxBytes;
		private final ByteArrayOutputStream kept = new ByteArrayOutputStream();
		private final CompletableFuture<Void> done;

		private OutputReader(InputStream stream, int maxBytes) {
			this.stream = stream;
			this.maxBytes = maxBytes;

			// Each stream gets its own virtual thread, so many concurrent scripts do not tie up
			// platform threads.
			done = CompletableFuture.runAsync(this::read, READERS);
		}

		private void read() {
			var buffer = new byte[8192];
			try (stream) {
				int count;
				// Reading continues past the limit and discards the rest, so the script never
				// blocks on a full pipe.
				while ((count = stream.read(buffer)) >= 0) {
					// Locked because finish can read the buffer while this thread still writes
					// after a timeout.
					synchronized (kept) {
						// E.g. with 65536 allowed, 65000 kept and 8192 read, only 536 bytes are
						// kept.
						var room = maxBytes - kept.size();
						if (room > 0) {
							kept.write(buffer, 0, Math.min(room, count));
						}
					}
				}
			} catch (IOException exception) {
				log.debug("Script output stream closed: {}", exception.getMessage());
			}
		}

		/**
		 * Waits a short time for the end of the stream, the stream may stay open when the script has given up, then only
		 * what already arrived is used.
		 *
		 * @return what has the script written to the stream
		 */
		String finish() {
			try {
				// Waits at most DRAIN_WAIT per stream. A stream held open by a leftover process
				// yields what arrived so far.
				done.get(DRAIN_WAIT.toMillis(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			} catch (Exception exception) {
				log.debug("Script output still open after the script ended, using what arrived so far");
			}
			synchronized (kept) {
				// The byte limit may cut a multi-byte character, and malformed bytes decode as the
				// replacement character.
				return kept.toString(StandardCharsets.UTF_8);
			}
		}
	}
}
