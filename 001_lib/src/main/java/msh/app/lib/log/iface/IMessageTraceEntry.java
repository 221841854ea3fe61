package msh.app.lib.log.iface;

import java.util.Date;

/**
 * One line of a message's processing trace.
 */
public interface IMessageTraceEntry {
	Date getDate();

	EnumProcessingTraceType getType();

	String getText();
}
