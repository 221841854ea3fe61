package msh.app.lib.external;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import msh.app.lib.Message;

/**
 * Keeps the recent results of external scripts for the rest of the rule run.<br>
 * An external script can be used in more than one place of a rule, so its result is reused instead of starting it
 * again.
 *
 */
public class ScriptResults {

	/** The results of the scripts, by the run key. */
	private final Map<String, ScriptRunResult> byRun = new ConcurrentHashMap<>();

	/** The results of the named scripts, by the lowercase result name. */
	private final Map<String, ScriptRunResult> byName = new ConcurrentHashMap<>();

	/** The size of the message being processed, read at most once, even when more than one script uses it. */
	private volatile Integer messageSize;

	/**
	 * @param message the message being processed
	 * @return the size of the message, read at most once
	 */
	public int messageSize(Message message) {
		// A size that cannot be read is kept as 0, so a failing read is not retried.
		if (Objects.isNull(messageSize)) {
			messageSize = size(message);
		}
		return messageSize;
	}

	private static int size(Message message) {
		try {
			return message.getSize();
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * @param runKey the place of the rule the script started on
	 * @return did this place of the rule run a script already?
	 */
	public boolean contains(String runKey) {
		return byRun.containsKey(runKey);
	}

	/**
	 * Runs a script and keeps its result, returning the earlier result when the script has run under this run key
	 * already.
	 *
	 * @param runKey the place of the rule the script starts on
	 * @param execution runs the script
	 * @return the result of the script
	 */
	public ScriptRunResult run(String runKey, Supplier<ScriptRunResult> execution) {

		// Fast path that skips starting the script. A result under the key is kept for the rest of
		// the run, failures included.
		var known = byRun.get(runKey);

		if (Objects.nonNull(known)) {
			return known;
		}

		// The script runs outside the map, so callers for other keys are not held up. Two callers
		// racing on the same key may both run it, and putIfAbsent makes both return the first
		// stored result.
		var result = execution.get();

		// the execution itself should not run twice, this is for the ones which slip through in parallel

		return Optional.ofNullable(byRun.putIfAbsent(runKey, result)).orElse(result);
	}

	/**
	 * Keeps the result of a named script.
	 *
	 * @param name the result name
	 * @param result the result of the script
	 * @return the used result name, if present
	 */
	public Optional<String> name(String name, ScriptRunResult result) {

		var resultName = Optional.of(ScriptVariables.resultName(name))
						.filter(value -> !value.isEmpty());

		// A later result under the same name replaces the earlier one.
		resultName.ifPresent(value -> byName.put(key(value), result));

		return resultName;
	}

	/**
	 * @param name a result name
	 * @return the result kept under the result name
	 */
	public Optional<ScriptRunResult> named(String name) {
		// Lookup trims the name and ignores case, so " Check " finds what is kept under "check".
		// Null or an unknown name gives empty.
		return Optional.ofNullable(name)
						.map(String::trim)
						.map(ScriptResults::key)
						.map(byName::get);
	}

	/**
	 * @param name a result name
	 * @return the key the named result is kept under, the same one for the same name spelled with different case
	 */
	private static String key(String name) {
		// Locale.ROOT keeps lowercasing independent of the server locale, e.g. "I" stays "i" even
		// under a Turkish default locale.
		return name.toLowerCase(Locale.ROOT);
	}
}
