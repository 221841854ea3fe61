package msh.app.lib.rulestester;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import msh.app.lib.action.ProcessRunnerService;
import msh.app.lib.external.ScriptRunRequest;
import msh.app.lib.external.ScriptRunResult;
import msh.app.lib.external.ScriptSimulation;
import msh.app.lib.log.iface.IMessageProcessingTrace;

/**
 * Rules-tester process runner: runs nothing. It logs the command and returns the configured
 * {@link ScriptSimulation} result, so an external-script rule can be exercised against the test
 * messages without a real process.
 */
public class RulesTesterProcessRunnerService implements ProcessRunnerService
{

  private final ScriptSimulation simulation;
  /**
   * Null until setMessageProcessingTrace is called; until then, trace calls are dropped.
   */
  private IMessageProcessingTrace trace;

  public RulesTesterProcessRunnerService()
  {
    this(ScriptSimulation.defaults());
  }

  public RulesTesterProcessRunnerService(ScriptSimulation simulation)
  {

    this.simulation = simulation;
  }

  @Override
  public void setMessageProcessingTrace(IMessageProcessingTrace trace)
  {

    this.trace = trace;
  }

  @Override
  public void run(List<String> command, boolean async)
  {

    // Nothing is started, whether async or not; the command is only traced.
    trace("Rules tester: not executing (%s): %s", async ? "async" : "sync", String.join(" ", command));
  }

  @Override
  public ScriptRunResult runScript(ScriptRunRequest request)
  {

    trace("Rules tester: not executing %s, simulated exit code %d", request.commandLine(), simulation.exitCode());
    // Every request gets the same simulated exit code and output, with zero duration; the request
    // itself is only traced.
    return ScriptRunResult.completed(simulation.exitCode(), simulation.output(), "", Duration.ZERO);
  }

  private void trace(String format, Object... args)
  {

    if (Objects.nonNull(trace))
    {
      trace.info(format, args);
    }
  }

}
