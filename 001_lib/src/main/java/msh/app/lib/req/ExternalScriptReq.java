/*
 * Decides whether a message passes a requirement by running a configured external script and
 * testing its exit code or its output. proceed turns any {message_file} token (in any letter case)
 * into an internal marker, resolves the arguments and asks the ScriptResults held in the context
 * to run the script under a key built from path, input mode, timeout and arguments. When that key
 * was seen before, the log reports that the recorded result is used. execute writes the message to
 * a file only when the input mode or the arguments need it, puts its path in, runs the process
 * through the context's runner or a system runner, and deletes the file afterwards. matches then
 * applies the output pattern or the exit code comparison, and errors and runs that did not
 * complete fall back to the match-on-error setting.
 */
package msh.app.lib.req;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import msh.app.lib.Message;
import msh.app.lib.action.ProcessRunnerService;
import msh.app.lib.action.SystemProcessRunnerService;
import msh.app.lib.external.CommandLineBuilder;
import msh.app.lib.external.ExitCodeMatcher;
import msh.app.lib.external.MessageInput;
import msh.app.lib.external.MessageScriptEnvironment;
import msh.app.lib.external.ScriptMatchOn;
import msh.app.lib.external.ScriptResults;
import msh.app.lib.external.ScriptRunRequest;
import msh.app.lib.external.ScriptRunResult;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.req.desc.ExternalScriptReqDesc;
import msh.app.lib.req.desc.iface.IExternalScriptReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Requirement that runs an external script for the message being processed and
 * accepts the message when the script's result matches.
 */
public class ExternalScriptReq extends ReqBase<IExternalScriptReqDesc> {

	/**
	 * Most characters of output and of error output shown in the trace; longer text is cut short
	 * with an ellipsis by abbreviate.
	 */
	private static final int TRACE_OUTPUT_LENGTH = 200;
	/** Replaced with the generated message file path when building the arguments. */
	private static final String MESSAGE_FILE_PLACEHOLDER = "@@msh-message-file@@";

	private final IContext context;
	private final Message message;

	public ExternalScriptReq(IContext context, Message message) {
		super(context);
		this.context = context;
		this.message = message;
	}

	/** The timeout, clamped to the range of 1 to 300 seconds. */
	private static int timeoutSeconds(IExternalScriptReqDesc desc) {
		// A configured 0 or a negative value becomes 1, so the duration is never zero.
		return Math.clamp(desc.getTimeoutSeconds(), 1, ExternalScriptReqDesc.MAX_TIMEOUT_SECONDS);
	}

	/** The key identifying this script run for the message being processed, so a repeated request reuses the recorded result. */
	private static String runKey(IExternalScriptReqDesc desc, List<String> arguments, Duration timeout) {
		// Parts are joined with the NUL character, so the arguments "a b" and "a", "b" give
		// different keys. The arguments still hold the marker rather than a file path, so two runs
		// with equal settings share a key even though each run writes its own file.
		return String.join("\0", Stream.concat(
				Stream.of(desc.getScriptPath().trim(), String.valueOf(desc.getMessageInput()),
						String.valueOf(timeout.toSeconds())),
				arguments.stream()).toList());
	}

	@Override
	public boolean proceed(IExternalScriptReqDesc desc) {
		info("External script requirement.");
		if (StringUtils.isBlank(desc.getScriptPath())) {
			info("No script configured, not match.");
			return false;
		}
		try {
			// A null argument string counts as empty. The token becomes a fixed marker before
			// resolution, and the real path is put in only in execute once the file exists.
			String rawArguments = Strings.CI.replace(Objects.toString(desc.getArguments(), ""),
					"{message_file}", MESSAGE_FILE_PLACEHOLDER);
			List<String> arguments = CommandLineBuilder.resolve(context, message, rawArguments);
			Duration timeout = Duration.ofSeconds(timeoutSeconds(desc));
			ScriptResults results = Optional.ofNullable(context.getAs(ScriptResults.class))
				.orElseGet(ScriptResults::new);
			String runKey = runKey(desc, arguments, timeout);
			// Used only for log lines; the marker is turned back into {message_file}, so the log
			// shows the configured token.
			String commandLine = Stream
				.concat(Stream.of(desc.getScriptPath().trim()), arguments.stream())
				.map(part -> part.replace(MESSAGE_FILE_PLACEHOLDER, "{message_file}"))
				.collect(Collectors.joining(" "));
			// This check only picks the log line; whether the script actually runs is left to
			// results.run.
			if (results.contains(runKey)) {
				info("Script %s already ran for this message, using its result.", commandLine);
			} else {
				info("Running script %s.", commandLine);
			}
			// execute is passed as a supplier rather than called here, so results.run decides when
			// it runs.
			ScriptRunResult result = results.run(runKey, () -> execute(desc, arguments, timeout));
			Optional<String> savedAs = results.name(desc.getResultName(), result);
			// Traced before matching, so the log shows the outcome before the decision.
			trace(result);
			savedAs.ifPresent(name -> info("Result saved as %s.", name));
			boolean matched = matches(desc, result);
			info(matched ? "Match." : "Not match.");
			return matched;
		} catch (Exception ex) {
			exception(ex);
			info(desc.isMatchOnError() ? "Match (on error)." : "Not match.");
			return desc.isMatchOnError();
		}
	}

	/** Runs the script now for this message and describes the result. */
	private ScriptRunResult execute(IExternalScriptReqDesc desc, List<String> arguments, Duration timeout) {
		ProcessRunnerService runner = Optional.ofNullable(context.getAs(ProcessRunnerService.class))
			.orElseGet(SystemProcessRunnerService::new);
		// The trace is whatever the context holds for IMessageProcessingTrace.
		runner.setMessageProcessingTrace(context.getAs(IMessageProcessingTrace.class));
		// Environment built from the message and the recorded script results.
		ScriptResults results = Optional.ofNullable(context.getAs(ScriptResults.class))
			.orElseGet(ScriptResults::new);
		Map<String, String> environment = MessageScriptEnvironment.variables(message, results);
		MessageInput input = Optional.ofNullable(desc.getMessageInput()).orElse(MessageInput.NONE);
		// Write the message file when it is needed as input or inserted into the arguments.
		boolean fileArgument = arguments.stream().anyMatch(part -> part.contains(MESSAGE_FILE_PLACEHOLDER));
		Optional<Path> messageFile = Optional.empty();
		try {
			if (input != MessageInput.NONE || fileArgument) {
				messageFile = Optional.of(MessageScriptEnvironment.writeMessage(message));
			}
			// Empty when no file was written; the marker is then absent from the arguments too, so
			// the replace below changes nothing.
			String path = messageFile.map(Path::toString).orElse("");
			if (input == MessageInput.FILE || fileArgument) {
				// Exposed when the message is passed as a file or named in the arguments.
				environment.put("MSH_MESSAGE_FILE", path);
			}
			// Standard input receives the file only in STDIN mode; in FILE mode the script finds
			// the path through MSH_MESSAGE_FILE.
			return runner.runScript(new ScriptRunRequest(
				"External script (queue id %s)".formatted(message.getQueueId()),
				desc.getScriptPath().trim(),
				arguments.stream().map(part -> part.replace(MESSAGE_FILE_PLACEHOLDER, path)).toList(),
				environment,
				input == MessageInput.STDIN ? messageFile : Optional.empty(),
				timeout,
				ScriptRunRequest.DEFAULT_MAX_OUTPUT_BYTES));
		} catch (Exception ex) {
			// Errors from writing the file or starting the run become a failed result with zero
			// duration, which trace and matches then handle, instead of reaching the catch in
			// proceed.
			return ScriptRunResult.failed(ex.getMessage(), Duration.ZERO);
		} finally {
			// Runs whether the script succeeded or threw, and only when a file was written.
			messageFile.ifPresent(MessageScriptEnvironment::delete);
		}
	}

	/** Whether the result satisfies the configured condition. A script that never completed is a match only when asked for. */
	private boolean matches(IExternalScriptReqDesc desc, ScriptRunResult result) {
		if (!result.completed()) {
			info("The script did not complete, it is treated as %s.",
				desc.isMatchOnError() ? "a match" : "no match");
			return desc.isMatchOnError();
		}
		if (desc.getMatchOn() == ScriptMatchOn.OUTPUT) {
			// With first-line-only the pattern sees just the first line, otherwise the whole
			// output without surrounding whitespace.
			String text = desc.isOutputFirstLineOnly() ? result.firstLine() : result.output().strip();
			try {
				return RegexHelper.match(desc.getOutputPatternType(), text, desc.getOutputPattern());
			} catch (PatternSyntaxException ex) {
				info("The output pattern is not a valid regular expression: %s", ex.getDescription());
				return false;
			}
		}
		// The comparison and code list are checked first; an unusable setting gives no match
		// instead of an exception.
		Optional<String> problem = ExitCodeMatcher.problem(desc.getExitComparison(), desc.getExitCodes());
		if (problem.isPresent()) {
			info("Cannot compare the exit code: %s.", problem.get());
			return false;
		}
		return ExitCodeMatcher.matches(desc.getExitComparison(), desc.getExitCodes(), result.exitCode());
	}

	/** Records what happened, so the message trace shows it. */
	private void trace(ScriptRunResult result) {
		// Output and error output are shown only for a completed run; the other outcomes show the
		// problem text.
		switch (result.outcome()) {
			case COMPLETED -> {
				info("The script finished with exit code %d in %d ms.",
					result.exitCode(), result.duration().toMillis());
				if (StringUtils.isNotBlank(result.output())) {
					info("Output: %s", StringUtils.abbreviate(result.output().strip(), TRACE_OUTPUT_LENGTH));
				}
				if (StringUtils.isNotBlank(result.errorOutput())) {
					info("Error output: %s", StringUtils.abbreviate(result.errorOutput().strip(), TRACE_OUTPUT_LENGTH));
				}
			}
			case TIMED_OUT -> info("The script %s after %d ms.", result.problem(), result.duration().toMillis());
			case REFUSED -> info("The script was not run: %s.", result.problem());
			case FAILED -> info("The script failed: %s.", result.problem());
		}
	}
}
