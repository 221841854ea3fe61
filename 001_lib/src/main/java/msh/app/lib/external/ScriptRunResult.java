package msh.app.lib.external;

import java.time.Duration;

/**
 * What running an external script produced: how it ended, its output, how long it took, and a
 * one-line problem when it did not complete. Created with a static factory for each way it can end.
 */
public record ScriptRunResult(Outcome outcome, int exitCode, String output, String errorOutput, Duration duration, String problem) {

	/** How a script run ended. */
	public enum Outcome {

		/** Ran to completion; its exit code and output are meaningful. */
		COMPLETED,

		/** Exceeded its time budget and was stopped. */
		TIMED_OUT,

		/** Not run at all; {@link #problem()} says why. */
		REFUSED,

		/** Could not run; {@link #problem()} says why. */
		FAILED
	}

	/** A script that ran to completion. */
	public static ScriptRunResult completed(int exitCode, String output, String errorOutput, Duration duration) {
		// Completed runs carry an empty problem rather than null, so callers can print problem()
		// for any outcome.
		return new ScriptRunResult(Outcome.COMPLETED, exitCode, output, errorOutput, duration, "");
	}

	/** A script that ran for too long and was stopped. */
	public static ScriptRunResult timedOut(Duration duration, String output, String errorOutput) {
		// -1 is the exit code for every outcome but COMPLETED. Check completed() before reading
		// exitCode().
		return new ScriptRunResult(Outcome.TIMED_OUT, -1, output, errorOutput, duration, "timed out and was stopped");
	}

	/** A script that never ran, for a stated reason. */
	public static ScriptRunResult refused(String problem) {
		// A refused script never started, so its output is empty and its duration is zero.
		return new ScriptRunResult(Outcome.REFUSED, -1, "", "", Duration.ZERO, problem);
	}

	/** A script that could not run, for a stated reason. */
	public static ScriptRunResult failed(String problem, Duration duration) {
		return new ScriptRunResult(Outcome.FAILED, -1, "", "", duration, problem);
	}

	/** True when the script ran to completion; its exit code and output are only meaningful then. */
	public boolean completed() {
		return outcome == Outcome.COMPLETED;
	}

	/** The first line of the stripped output. */
	public String firstLine() {
		// Stripping first skips leading blank lines. "\n\n  ok\r\nmore" becomes "ok", and the
		// final strip drops the "\r" of a CRLF ending.
		String first = output.strip();
		int newline = first.indexOf('\n');
		return (newline < 0 ? first : first.substring(0, newline)).strip();
	}
}
