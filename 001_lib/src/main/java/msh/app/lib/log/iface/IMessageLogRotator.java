package msh.app.lib.log.iface;

import java.nio.file.Path;

/**
 * Removes message log files that are no longer kept.
 */
public interface IMessageLogRotator {

	/**
	 * @param logsDirPath  the folder of the log files; null when logs are not written to files
	 * @param logsOldHours how many hours log files are kept
	 */
	void rotate(Path logsDirPath, int logsOldHours);
}
