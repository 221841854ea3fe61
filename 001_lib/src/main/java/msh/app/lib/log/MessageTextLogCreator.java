/*
 * Builds the plain text of one message's log entry: proceed renders the verdict, header lines and
 * trace, and getText returns that text afterwards; each proceed overwrites the text of the
 * previous call.
 */
package msh.app.lib.log;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import lombok.Getter;

import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.log.iface.IMessageTraceEntry;

/**
 * Renders one message's verdict, details and trace as plain text.
 */
public class MessageTextLogCreator {

	/**
	 * Used when the constructor gets no format; times are shown in the system default zone.
	 */
	private static final DateTimeFormatter DEFAULT_DATE_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
			.withZone(ZoneId.systemDefault());

	private final DateTimeFormatter dateFormat;

	/**
	 * Starts empty, so getText before any proceed gives the empty string.
	 */
	@Getter
	private String text = "";

	/**
	 * A null format gives local time as yyyy-MM-dd HH:mm:ss.SSS.
	 */
	public MessageTextLogCreator(DateTimeFormatter dateFormat) {
		this.dateFormat = Objects.isNull(dateFormat) ? DEFAULT_DATE_FORMAT : dateFormat;
	}

	public void proceed(MilterHandlerStatus status, MessageLogDto dto, IMessageProcessingTrace trace) {
		StringBuilder builder = new StringBuilder();
		// A null status still writes the Status line, with nothing after the colon.
		builder.append("Status: ").append(Objects.isNull(status) ? "" : status.getType()).append('\n');
		if (Objects.nonNull(dto)) {
			builder.append("MSH-ID: ").append(dto.messageId()).append('\n');
			builder.append("Queue-ID: ").append(dto.queueId()).append('\n');
			builder.append("From: ").append(dto.from()).append('\n');
			builder.append("To: ").append(dto.to()).append('\n');
			builder.append("Subject: ").append(dto.subject()).append('\n');
		}
		// The blank line separates the header from the trace entries, written one a line as time
		// [type] text.
		if (Objects.nonNull(trace)) {
			builder.append('\n');
			for (IMessageTraceEntry entry : trace.getEntries()) {
				builder.append(dateFormat.format(entry.getDate().toInstant()))
						.append(" [").append(entry.getType()).append("] ")
						.append(entry.getText()).append('\n');
			}
		}
		this.text = builder.toString();
	}
}
