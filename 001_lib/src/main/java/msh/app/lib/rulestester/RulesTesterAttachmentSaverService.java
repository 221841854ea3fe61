package msh.app.lib.rulestester;

import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

import msh.app.lib.action.AttachmentSaverService;

/**
 * Writes nothing: the rules tester only reports where an attachment would be saved.
 */
public class RulesTesterAttachmentSaverService extends AttachmentSaverService {

	@Override
	public Path save(Path directory, String fileName, byte[] content) {
		return directory.resolve(FilenameUtils.getName(fileName));
	}
}
