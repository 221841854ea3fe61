package msh.app.lib.external;

/**
 * The outcome to report for a configured external script without actually running it: an exit code and
 * the output it would print.
 */
public record ScriptSimulation(int exitCode, String output) {

	/** The default outcome: a clean exit and no output. */
	public static ScriptSimulation defaults() {
		// Exit code 0 and an empty, non-null output.
		return new ScriptSimulation(0, "");
	}

	/** An outcome with the given exit code and output. */
	public static ScriptSimulation of(int exitCode, String output) {
		// Stores the arguments as given, with no defaulting or validation.
		return new ScriptSimulation(exitCode, output);
	}
}
