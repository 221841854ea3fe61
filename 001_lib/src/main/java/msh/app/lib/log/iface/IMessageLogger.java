package msh.app.lib.log.iface;

import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.log.MessageLogDto;
import msh.lib.base.iface.IContext;

/**
 * Records each processed message with its verdict and trace.
 */
public interface IMessageLogger {
	/**
	 * Takes the diagnostic settings that decide what is recorded; called for each message.
	 */
	void configure(DiagnosticLogsConfig diagnosticLogsConfig);

	void flush(IContext context, MilterHandlerStatus milterHandlerStatus, MessageLogDto messageLogDto,
			IMessageProcessingTrace messageProcessingTrace, Message message);
}
