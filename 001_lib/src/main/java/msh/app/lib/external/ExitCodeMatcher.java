package msh.app.lib.external;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import msh.app.lib.ComparisonType;

/**
 * Matches a child process exit code against the expected value taken from an external script condition.<br>
 * For {@link ComparisonType#EQ} and {@link ComparisonType#NE} the expected value can be a comma separate list of exit
 * codes and ranges, like {@code 10, 20, 30-39}, other comparisons accept a single exit code.
 *
 */
@UtilityClass
public class ExitCodeMatcher {

	/** An exit code may only be this long, anything else does not match. */
	private static final Pattern SINGLE = Pattern.compile("-?\\d{1,10}");

	/** A range of exit codes, like {@code 30-39}. */
	private static final Pattern RANGE = Pattern.compile("(-?\\d{1,10})\\s*-\\s*(-?\\d{1,10})");

	/**
	 * Matches the exit code against the expected value with the given comparison.
	 *
	 * @param comparison the comparison to apply
	 * @param expected the comma separated list of exit codes and ranges (single exit code for other comparisons)
	 * @param exitCode the exit code returned by the child process
	 * @return does the exit code match the expected value?
	 */
	public static boolean matches(ComparisonType comparison, String expected, int exitCode) {

		// Validation runs first so that number() and ranges() only ever parse text the patterns
		// accepted; otherwise Long.parseLong would throw on input like "abc" or an empty item. A
		// null or blank expected value never matches, not even for NE.
		if (problem(comparison, expected).isPresent()) {
			return false;
		}

		// The switch covers every comparison without a default, so a new ComparisonType constant
		// fails compilation here until it is handled.
		return switch (comparison) {
			// The expected value is parsed as a long, so a ten digit value such as 9999999999
			// compares against the int exit code without overflowing.
			case GT -> exitCode > number(expected);
			case GE -> exitCode >= number(expected);
			case LT -> exitCode < number(expected);
			case LE -> exitCode <= number(expected);
			case EQ -> ranges(expected).stream().anyMatch(range -> range.contains(exitCode));
			// NE is the exact negation of EQ over the same list: with "10, 20-29" an exit code of
			// 25 gives false and 11 gives true.
			case NE -> ranges(expected).stream().noneMatch(range -> range.contains(exitCode));
		};
	}

	/**
	 * Checks whether the expected value is usable for the given comparison.
	 *
	 * @param comparison the comparison to apply
	 * @param expected the comma separated list of exit codes and ranges (single exit code for other comparisons)
	 * @return if present, a user facing explanation why the expected value is not usable
	 */
	public static Optional<String> problem(ComparisonType comparison, String expected) {

		var value = Optional.ofNullable(expected).map(String::trim).orElse("");

		if (value.isEmpty()) {
			return Optional.of("Enter the exit code to compare with");
		}

		if (comparison == ComparisonType.EQ || comparison == ComparisonType.NE) {

			// Each comma separated item must match one of the patterns on its own. An empty item,
			// as in "10,,20", is reported as ''. Only the first bad item is reported.
			return Arrays.stream(value.split(","))
							.map(String::trim)
							.filter(item -> !SINGLE.matcher(item).matches())
							.filter(item -> !RANGE.matcher(item).matches())
							.findFirst()
							.map(item -> "'%s' is not an exit code or a range such as 10-19".formatted(item));
		}

		// Ordering comparisons take exactly one code, so "10-19" or "10,20" are refused here.
		if (!SINGLE.matcher(value).matches()) {
			return Optional.of("Enter a single exit code for this comparison");
		}

		return Optional.empty();
	}

	/**
	 * Parses a list of exit codes and ranges into ranges of exit codes, where a single exit code is a range of itself.
	 *
	 * @param expected the comma separated list of exit codes and ranges
	 * @return a list of ranges
	 */
	private static List<Range> ranges(String expected) {
		return Arrays.stream(expected.split(","))
						.map(String::trim)
						.map(ExitCodeMatcher::range)
						.toList();
	}

	/**
	 * Parses a single exit code or range into a range of exit codes.
	 *
	 * @param item an exit code or range like 30-39
	 * @return the range of exit codes
	 */
	private static Range range(String item) {

		var matcher = RANGE.matcher(item);
		if (matcher.matches()) {
			var left = Long.parseLong(matcher.group(1));
			var right = Long.parseLong(matcher.group(2));
			// The range ends are ordered here, so "39-30" means the same as "30-39". Negative ends
			// are allowed: "-5--1" covers -5 to -1.
			return new Range(Math.min(left, right), Math.max(left, right));
		}

		// Only reached for items that did not match RANGE, which validation guarantees match
		// SINGLE.
		var single = Long.parseLong(item);
		return new Range(single, single);
	}

	/**
	 * Parses the single exit code expected by a non equality comparison. Used only after the expected value has been
	 * validated.
	 *
	 * @param expected the expected exit code
	 * @return the exit code
	 */
	private static long number(String expected) {
		return Long.parseLong(expected.trim());
	}

	/**
	 * An inclusive range of exit codes.
	 *
	 * @param from the first exit code
	 * @param to the last exit code
	 */
	private record Range(long from, long to) {

		boolean contains(long exitCode) {
			return exitCode >= from && exitCode <= to;
		}
	}
}
