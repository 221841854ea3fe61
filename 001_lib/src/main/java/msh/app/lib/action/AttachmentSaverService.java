package msh.app.lib.action;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

/**
 * Writes the attachments that the save and strip actions take from a message into a folder of
 * this server. Used when the context holds no other saver; the rules tester hands in its own.
 */
public class AttachmentSaverService {

    /**
     * Writes the content under the file's own name, without any folder part of it, into the
     * folder, which is made when missing; a file of that name is replaced. Returns the file.
     */
    public Path save(Path directory, String fileName, byte[] content) throws IOException {
        Files.createDirectories(directory);
        return Files.write(directory.resolve(FilenameUtils.getName(fileName)), content);
    }
}
