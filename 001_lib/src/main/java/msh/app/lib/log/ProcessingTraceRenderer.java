package msh.app.lib.log;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import lombok.experimental.UtilityClass;

import msh.app.lib.log.iface.EnumProcessingTraceType;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.log.iface.IMessageTraceEntry;

/**
 * Renders a processing trace as text for a reader, one entry a line:
 * {@code 12:30:01.250 WARNING Template does not exist.}; an exception's stack trace follows on
 * its own lines.
 */
@UtilityClass
public class ProcessingTraceRenderer {

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
			.withZone(ZoneId.systemDefault());

	/**
	 * A null trace gives the empty string.
	 */
	public static String render(IMessageProcessingTrace trace) {
		if (Objects.isNull(trace)) {
			return "";
		}
		final var builder = new StringBuilder();
		for (IMessageTraceEntry entry : trace.getEntries()) {
			builder.append(TIME_FORMAT.format(entry.getDate().toInstant()))
					.append(' ')
					.append(label(entry.getType()))
					.append(' ')
					.append(Objects.toString(entry.getText(), "").stripTrailing())
					.append('\n');
		}
		return builder.toString();
	}

	private static String label(EnumProcessingTraceType type) {
		return switch (type) {
			case info -> "INFO   ";
			case warning -> "WARNING";
			case exception -> "ERROR  ";
		};
	}
}
