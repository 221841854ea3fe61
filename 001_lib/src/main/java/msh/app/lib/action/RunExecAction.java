package msh.app.lib.action;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import msh.app.lib.Message;
import msh.app.lib.action.desc.RunExecActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.external.CommandLineBuilder;
import msh.app.lib.external.MessageScriptEnvironment;
import msh.app.lib.external.ScriptResults;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.lib.base.iface.IContext;

import org.apache.commons.lang3.StringUtils;

/**
 * The "Run Executable" action: runs the executable, passing it the resolved
 * arguments and the message details as environment variables.
 */
public class RunExecAction extends ActionBase<RunExecActionDesc> {
    private final IContext ctx;

    private final Message message;

    public RunExecAction(IContext ctx, Message message) {
        super(ctx);

        this.ctx = ctx;
        this.message = message;
    }

    @Override
    public boolean proceed(RunExecActionDesc desc) {
        try {
            // A blank path runs nothing and is not treated as a failure.
            if (StringUtils.isBlank(desc.getPath())) {
                info("Executable path is empty, skipping.");
                return false;
            }

            List<String> command = buildCommand(desc);

            // A runner registered in the context takes precedence. The fallback is built with
            // ScriptProcessExecutor.disabled().
            var runner = Optional.ofNullable(ctx.getAs(ProcessRunnerService.class))
                    .orElseGet(SystemProcessRunnerService::new);

            runner.setMessageProcessingTrace(ctx.getAs(IMessageProcessingTrace.class));

            // Without ScriptResults in the context, an empty one is used so the environment can
            // still be built.
            var results = Optional.ofNullable(ctx.getAs(ScriptResults.class))
                    .orElseGet(ScriptResults::new);

            // Message details are passed to the program as environment variables.
            runner.run(command, MessageScriptEnvironment.variables(message, results), desc.isAsync());
        } catch (Exception e) {
            exception(e);
        }

        // Always returns false, including when the path is blank or the run fails.
        return false;
    }

    /**
     * The executable followed by its arguments, each already resolved.
     */
    List<String> buildCommand(RunExecActionDesc desc) {
        // Only the path is trimmed: " /usr/bin/tool " with arguments "a b" becomes
        // ["/usr/bin/tool", then the resolved arguments].
        return Stream.concat(
                Stream.of(desc.getPath().trim()),
                resolveArguments(desc.getArgs()).stream()
        ).toList();
    }

    private List<String> resolveArguments(String rawArguments) {
        // An argument string that yields no words contributes nothing and skips both log lines.
        if (tokenize(rawArguments).isEmpty()) return List.of();

        // Logged raw first, so a reference that does not resolve as expected can be traced.
        info(String.format("Raw arguments: %s", rawArguments));

        List<String> arguments = CommandLineBuilder.resolve(ctx, message, rawArguments);

        info(String.format("Resolved arguments: %s", String.join(" ", arguments)));

        return arguments;
    }

    /**
     * Splits an argument string into words. See {@link CommandLineBuilder}.
     */
    static List<String> tokenize(String raw) {
        return CommandLineBuilder.tokenize(raw);
    }
}
