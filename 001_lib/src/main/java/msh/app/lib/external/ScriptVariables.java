package msh.app.lib.external;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import msh.lib.base.iface.IContext;

/**
 * Turns a configured script variable — <code>script_output: &lt;name&gt;</code> or
 * <code>script_exit_code: &lt;name&gt;</code> — into its value, reading the {@link ScriptResults} of the
 * context. A failed, timed-out, or never-run script resolves to an empty value rather than an error.
 */
@UtilityClass
public class ScriptVariables {

	/** The variable kind yielding a script's captured output. */
	public static final String OUTPUT = "script_output";

	/** The variable kind yielding a script's exit code. */
	public static final String EXIT_CODE = "script_exit_code";

	/**
	 * The * also accepts an empty name, so blank or brace-only input passes validResultName.
	 */
	private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_-]*");

	/**
	 * The kind matches in any case. DOTALL lets group 1 take everything after the first colon,
	 * newlines included.
	 */
	private static final Pattern VARIABLE =
			Pattern.compile("(?:" + OUTPUT + "|" + EXIT_CODE + ")\\s*:\\s*(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The script result name for a variable typed in the configuration — braces stripped at every depth,
	 * optionally written as a {@code script_output:} / {@code script_exit_code:} variable.
	 */
	public static String resultName(final String typed) {
		String value = Objects.toString(typed, "").strip();
		// Peels one brace pair per pass: "{{ script_output: build }}" becomes "script_output:
		// build", and then the name is "build".
		while (value.startsWith("{") && value.endsWith("}") && value.length() > 1) {
			value = value.substring(1, value.length() - 1).strip();
		}
		Matcher matcher = VARIABLE.matcher(value);
		// Text that is not in variable form is itself the result name.
		return matcher.matches() ? matcher.group(1).strip() : value;
	}

	/** True when a typed script result name is usable: letters, digits, hyphen, or underscore only. */
	public static boolean validResultName(final String typed) {
		// Validates the unwrapped name, so "{script_exit_code: a-1}" is valid.
		return VALID_NAME.matcher(resultName(typed)).matches();
	}

	/**
	 * Resolves a script variable against the context's {@link ScriptResults}.
	 * @param context the run whose recorded results to read.
	 * @param variable the <code>script_output</code> or <code>script_exit_code</code> reference.
	 * @return the captured output or the exit code, or an empty string when no such script ran or it did
	 *     not complete — never an empty {@link Optional} for a recognized variable.
	 */
	public static Optional<String> resolve(final IContext context, final String variable) {
		// A recognised variable always yields a value. It is "" when the result is absent or did
		// not complete, so a stale exit code of -1 never leaks out.
		return name(variable).map(name -> named(context, name)
				.filter(ScriptRunResult::completed)
				.map(run -> isOutput(variable) ? run.output().strip() : String.valueOf(run.exitCode()))
				.orElse(""));
	}

	/**
	 * Explains why a script variable is missing — no result with the referenced name exists, or the script
	 * did not complete. Returns empty when the reference names a script that ran to completion (or is not a
	 * script variable at all).
	 */
	public static Optional<String> missingReason(final IContext context, final String variable) {
		// An absent result is reported before an incomplete one. A completed result yields empty.
		return name(variable).flatMap(name -> named(context, name)
				.map(run -> notCompleted(name, run))
				.orElseGet(() -> Optional.of("no script result named '%s' for this message".formatted(name))));
	}

	private static Optional<String> notCompleted(final String name, final ScriptRunResult run) {
		return run.completed() ? Optional.empty()
				: Optional.of("the script saved as '%s' did not finish: %s".formatted(name, run.problem()));
	}

	private static Optional<String> name(final String variable) {
		// Splits at the first colon only, so any later colons stay in the name. Braces are not
		// stripped here, unlike resultName.
		int separator = variable.indexOf(':');
		if (separator < 0) {
			return Optional.empty();
		}
		String kind = variable.substring(0, separator).trim();
		if (!OUTPUT.equalsIgnoreCase(kind) && !EXIT_CODE.equalsIgnoreCase(kind)) {
			return Optional.empty();
		}
		return Optional.of(variable.substring(separator + 1).trim());
	}

	private static boolean isOutput(final String variable) {
		// Expects a colon to be present. It is only reached after name() has accepted the
		// variable.
		return OUTPUT.equalsIgnoreCase(variable.substring(0, variable.indexOf(':')).trim());
	}

	private static Optional<ScriptRunResult> named(final IContext context, final String name) {
		// A null context and a context without ScriptResults both count as no result.
		return Optional.ofNullable(context)
				.map(ctx -> ctx.getAs(ScriptResults.class))
				.flatMap(results -> results.named(name));
	}
}
