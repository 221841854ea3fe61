package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Runs an executable with the resolved arguments, waiting for it unless async.
 */
@Getter
@AllArgsConstructor
public class RunExecActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 70014637800L;

	private final String path;

	private final String args;

	private final boolean async;

	@Override
	public String getActionName() {
		return "Run Executable";
	}
}
