package msh.app.lib.action;

import java.util.List;
import java.util.Map;

import msh.app.lib.external.ScriptRunRequest;
import msh.app.lib.external.ScriptRunResult;
import msh.app.lib.log.iface.IMessageProcessingTrace;

/**
 * Starts a program for an action.
 * <p>
 * Looked up in the context; when absent, {@link SystemProcessRunnerService} is used.
 */
public interface ProcessRunnerService {
    /** Where to report detail worth showing to the operator. */
    default void setMessageProcessingTrace(IMessageProcessingTrace trace) {}

    /**
     * The command is the program followed by its arguments. With async true, the call may return
     * before the program ends.
     */
    void run(List<String> command, boolean async) throws Exception;

    /**
     * Same, passing environment variables. The default ignores them and runs
     * the two-argument form.
     */
    default void run(List<String> command, Map<String, String> environment, boolean async) throws Exception {
        // An implementation that overrides only the two-argument form silently drops the
        // environment.
        run(command, async);
    }

    /**
     * Runs an external script with a captured result, if this service can run
     * scripts at all. The default refuses.
     */
    default ScriptRunResult runScript(ScriptRunRequest request) {
        return ScriptRunResult.refused("External scripts are not enabled on this server");
    }
}
