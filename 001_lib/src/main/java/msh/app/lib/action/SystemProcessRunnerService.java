package msh.app.lib.action;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.external.ScriptPathPolicy;
import msh.app.lib.external.ScriptProcessExecutor;
import msh.app.lib.external.ScriptRunRequest;
import msh.app.lib.external.ScriptRunResult;
import msh.app.lib.log.iface.IMessageProcessingTrace;

import org.apache.commons.lang3.StringUtils;

/**
 * The default service when none is registered in the context.
 * <p>
 * Runs the program through a {@link ScriptProcessExecutor} after checking its path
 * with {@link ScriptPathPolicy}, limited to {@link #runTimeout}, and reports the
 * result to the trace and the server log.
 */
@Slf4j
public class SystemProcessRunnerService implements ProcessRunnerService {
    /** Time limit used when none is given. */
    public static final Duration DEFAULT_RUN_TIMEOUT = Duration.ofSeconds(60);

    /**
     * Longer output is cut with "..." so the whole shown text is at most 200 characters.
     */
    private static final int TRACE_OUTPUT_LENGTH = 200;

    /**
     * Shared by all instances. Each asynchronous run gets its own virtual thread, with no limit on
     * how many run at once.
     */
    private static final ExecutorService BACKGROUND = Executors.newVirtualThreadPerTaskExecutor();

    private final ScriptProcessExecutor scriptExecutor;

    private final Duration runTimeout;

    /**
     * Left unset, trace messages are dropped, but the server log is still written.
     */
    private IMessageProcessingTrace trace;

    public SystemProcessRunnerService() {
        this(ScriptProcessExecutor.disabled());
    }

    public SystemProcessRunnerService(ScriptProcessExecutor scriptExecutor) {
        this(scriptExecutor, DEFAULT_RUN_TIMEOUT);
    }

    /**
     * The timeout applies to every run. Messages show it in whole seconds, so 1500 ms appears as
     * "1 s".
     */
    public SystemProcessRunnerService(ScriptProcessExecutor scriptExecutor, Duration runTimeout) {
        this.scriptExecutor = scriptExecutor;
        this.runTimeout = runTimeout;
    }

    @Override
    public void setMessageProcessingTrace(IMessageProcessingTrace trace) {
        this.trace = trace;
    }

    /**
     * Runs the program without extra environment variables.
     * <p>
     * Synchronous: waits until the program ends and reports the result to the trace.
     * Asynchronous ({@code async = true}): starts the program and does not wait for
     * it; the result goes to the server log only.
     */
    @Override
    public void run(List<String> command, boolean async) {
        run(command, Map.of(), async);
    }

    @Override
    public void run(List<String> command, Map<String, String> environment, boolean async) {
        // The command must not be empty, since getFirst() throws on an empty list. The queue id
        // comes from MSH_QUEUE_ID and is empty when absent.
        ScriptRunRequest request = new ScriptRunRequest(
                "Run Executable (queue id %s)".formatted(environment.getOrDefault("MSH_QUEUE_ID", "")),
                command.getFirst(),
                command.subList(1, command.size()),
                environment,
                Optional.empty(),
                runTimeout,
                ScriptRunRequest.DEFAULT_MAX_OUTPUT_BYTES
        );

        Optional<String> refusal = refusal(request);
        // A refusal returns normally, so callers see no exception.
        if (refusal.isPresent()) {
            info("The program was not run: %s.", refusal.get());

            log.warn("Run Executable: {} was not run: {}", request.commandLine(), refusal.get());

            return;
        }

        // In an asynchronous run, only this start line reaches the trace. report() is then called
        // with toTrace false.
        if (async) {
            info("Starting %s without waiting for it (at most %d s, result in the server log).", request.commandLine(), runTimeout.toSeconds());

            BACKGROUND.submit(() -> report(request, scriptExecutor.run(request), false));
            return;
        }

        info("Running %s (at most %d s).", request.commandLine(), runTimeout.toSeconds());

        report(request, scriptExecutor.run(request), true);
    }

    /**
     * Passes the request straight to the executor, without the refusal() check that run() makes.
     */
    @Override
    public ScriptRunResult runScript(ScriptRunRequest request) {
        return scriptExecutor.run(request);
    }

    /**
     * Why the path policy refuses the program, if it does.
     * <p>
     * Checked before starting, so a refused program is not started in the background.
     */
    private Optional<String> refusal(ScriptRunRequest request) {
        try {
            ScriptPathPolicy.check(scriptExecutor.getSettings(), request.script());
        } catch (ScriptPathPolicy.RefusedException ex) {
            return Optional.of(ex.getMessage());
        }

        return Optional.empty();
    }

    private void report(ScriptRunRequest request, ScriptRunResult result, boolean toTrace) {
        String command = request.commandLine();

        // Every outcome writes to the server log; the trace is written only in synchronous runs.
        switch (result.outcome()) {
            case COMPLETED -> {
                log.info("Run Executable: {} finished with exit code {} in {} ms",
                         command, result.exitCode(), result.duration().toMillis());

                if (toTrace) {
                    info("The program finished with exit code %d in %d ms.", result.exitCode(), result.duration().toMillis());

                    if (StringUtils.isNotBlank(result.output())) {
                        info("Output: %s", StringUtils.abbreviate(result.output().strip(), TRACE_OUTPUT_LENGTH));
                    }

                    if (StringUtils.isNotBlank(result.errorOutput())) {
                        info("Error output: %s", StringUtils.abbreviate(result.errorOutput().strip(), TRACE_OUTPUT_LENGTH));
                    }
                }
            }
            case TIMED_OUT -> {
                log.warn("Run Executable: {} {} after {} ms", command, result.problem(), result.duration().toMillis());

                if (toTrace) info("The program %s after %d ms.", result.problem(), result.duration().toMillis());
            }
            case REFUSED, FAILED -> {
                log.warn("Run Executable: {} did not run: {}", command, result.problem());

                if (toTrace) info("The program did not run: %s.", result.problem());
            }
        }
    }

    private void info(String format, Object... arguments) {
        if (Objects.nonNull(trace)) trace.info(format, arguments);
    }
}
