package msh.app.lib.log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.log.iface.IMessageLogRotator;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.lib.base.iface.IContext;

/**
 * Writes the log entry of each message, made by the creator, to a daily file
 * {@code messages-<yyyy-MM-dd>.log} in the logs folder, then lets the rotator remove what is no
 * longer kept. Without a logs folder nothing is written.
 */
@Slf4j
public class MessageLogger implements IMessageLogger {

	private final MessageTextLogCreator creator;

	private final IMessageLogRotator rotator;

	private final Path logsDirPath;

	private DiagnosticLogsConfig diagnosticLogsConfig = DiagnosticLogsConfig.builder().build();

	public MessageLogger(MessageTextLogCreator creator, IMessageLogRotator rotator, Path logsDirPath) {
		this.creator = creator;
		this.rotator = rotator;
		this.logsDirPath = logsDirPath;
	}

	@Override
	public synchronized void configure(DiagnosticLogsConfig diagnosticLogsConfig) {
		this.diagnosticLogsConfig = diagnosticLogsConfig;
	}

	/**
	 * Nothing is logged while diagnostics are off. A write failure is only logged.
	 */
	@Override
	public synchronized void flush(IContext context, MilterHandlerStatus milterHandlerStatus, MessageLogDto messageLogDto,
			IMessageProcessingTrace messageProcessingTrace, Message message) {
		if (!diagnosticLogsConfig.isDiagnosticsEnabled()) {
			return;
		}
		creator.proceed(milterHandlerStatus, messageLogDto, messageProcessingTrace);
		if (Objects.nonNull(logsDirPath)) {
			try {
				Files.createDirectories(logsDirPath);
				Files.writeString(logsDirPath.resolve("messages-%s.log".formatted(LocalDate.now())), creator.getText() + "\n",
						StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				log.error("Cannot write the message log: {}", e.getMessage(), e);
			}
		}
		rotator.rotate(logsDirPath, diagnosticLogsConfig.getLogsOld());
	}
}
