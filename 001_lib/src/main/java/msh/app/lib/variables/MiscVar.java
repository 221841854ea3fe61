package msh.app.lib.variables;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.iface.IVariable;

/**
 * The {@code misc:…} variables: {@code guid}, {@code random:MIN-MAX} (a whole number in the
 * range, both ends included), {@code random:A,B,C} (one of the values) and
 * {@code date:PATTERN} (the current local time in a {@link DateTimeFormatter} pattern).
 */
public class MiscVar implements IVariable {

	private static final String RANDOM = "random:";

	private static final String DATE = "date";

	private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static final Pattern RANGE = Pattern.compile("(-?\\d{1,9})\\s*-\\s*(-?\\d{1,9})");

	@Override
	public String getName() {
		return "misc";
	}

	/**
	 * Null for an unknown variable; an invalid date pattern also gives null.
	 */
	@Override
	public String proceed(Message message, ContentFormatType format, String variable) {
		final var name = variable.toLowerCase(Locale.ROOT);
		if (name.equals("guid")) {
			return UUID.randomUUID().toString();
		}
		if (name.startsWith(RANDOM)) {
			return random(variable.substring(RANDOM.length()));
		}
		if (name.equals(DATE) || name.startsWith(DATE + ":")) {
			final var pattern = name.equals(DATE) ? DEFAULT_DATE_PATTERN : variable.substring(DATE.length() + 1);
			try {
				return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
			} catch (IllegalArgumentException | DateTimeException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * "5-10" gives a number from 5 to 10 (the ends may come in either order); "RED,GREEN" one of
	 * the values; anything else is returned as it is.
	 */
	private static String random(String spec) {
		final var random = ThreadLocalRandom.current();
		final var range = RANGE.matcher(spec.trim());
		if (range.matches()) {
			final long first = Long.parseLong(range.group(1));
			final long second = Long.parseLong(range.group(2));
			return String.valueOf(random.nextLong(Math.min(first, second), Math.max(first, second) + 1));
		}
		final var values = Arrays.stream(spec.split(",")).map(String::trim).toList();
		return values.get(random.nextInt(values.size()));
	}
}
