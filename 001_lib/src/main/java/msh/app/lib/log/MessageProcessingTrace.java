package msh.app.lib.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import msh.app.lib.log.iface.EnumProcessingTraceType;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.log.iface.IMessageTraceEntry;

/**
 * Trace of one message kept in memory; each entry takes the time it was added.
 */
public class MessageProcessingTrace implements IMessageProcessingTrace {

	private final List<IMessageTraceEntry> entries = Collections.synchronizedList(new ArrayList<>());

	@Override
	public void info(String text) {
		add(EnumProcessingTraceType.info, text);
	}

	/**
	 * Without arguments the text is kept as it is, so a '%' in it needs no escaping.
	 */
	@Override
	public void info(String format, Object... args) {
		add(EnumProcessingTraceType.info, formatted(format, args));
	}

	@Override
	public void warning(String text) {
		add(EnumProcessingTraceType.warning, text);
	}

	@Override
	public void warning(String format, Object... args) {
		add(EnumProcessingTraceType.warning, formatted(format, args));
	}

	private static String formatted(String format, Object... args) {
		return args.length == 0 ? format : String.format(format, args);
	}

	/**
	 * Keeps the stack trace as the entry's text.
	 */
	@Override
	public void exception(Exception exception) {
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		add(EnumProcessingTraceType.exception, stackTrace.toString());
	}

	@Override
	public List<IMessageTraceEntry> getEntries() {
		return entries;
	}

	private void add(EnumProcessingTraceType type, String text) {
		entries.add(new Entry(new Date(), type, text));
	}

	@Getter
	@RequiredArgsConstructor
	private static class Entry implements IMessageTraceEntry {
		private final Date date;
		private final EnumProcessingTraceType type;
		private final String text;
	}
}
