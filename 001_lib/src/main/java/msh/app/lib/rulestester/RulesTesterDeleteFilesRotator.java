package msh.app.lib.rulestester;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.log.iface.IMessageLogRotator;

/**
 * The rules tester keeps no log files: every file in the logs folder is deleted, whatever its age.
 */
@Slf4j
public class RulesTesterDeleteFilesRotator implements IMessageLogRotator {

	@Override
	public void rotate(Path logsDirPath, int logsOldHours) {
		if (Objects.isNull(logsDirPath) || !Files.isDirectory(logsDirPath)) {
			return;
		}
		try (var files = Files.list(logsDirPath)) {
			files.filter(Files::isRegularFile).forEach(file -> {
				try {
					Files.delete(file);
				} catch (IOException e) {
					log.warn("Cannot delete {}: {}", file, e.getMessage());
				}
			});
		} catch (IOException e) {
			log.warn("Cannot list {}: {}", logsDirPath, e.getMessage());
		}
	}
}
