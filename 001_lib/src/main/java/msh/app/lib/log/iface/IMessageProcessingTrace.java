package msh.app.lib.log.iface;

import java.util.List;

/**
 * What happened while one message went through the rules, in order.
 */
public interface IMessageProcessingTrace {
	void info(String text);

	/**
	 * Adds the text that String.format makes of the format and arguments.
	 */
	void info(String format, Object... args);

	void warning(String text);

	void warning(String format, Object... args);

	void exception(Exception exception);

	List<IMessageTraceEntry> getEntries();
}
