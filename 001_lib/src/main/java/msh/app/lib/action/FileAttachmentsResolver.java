/*
 * Turns a rule's configured file entries into message attachments. Stored-attachment references
 * are looked up by id in the context's StoredAttachmentCollection. File paths first have variables
 * substituted, are checked not to leave their folder, and are then read from disk with a probed
 * content type. Entries of any other type are skipped, and missing files or ids are only logged to
 * the trace.
 */
package msh.app.lib.action;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.attachments.StoredAttachmentCollection;
import msh.app.lib.iface.IFile;
import msh.app.lib.iface.IFileCollection;
import msh.app.lib.iface.IFilePath;
import msh.app.lib.iface.IStoredAttachmentRef;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.iface.IContext;

public class FileAttachmentsResolver {


    private final IContext context;
    private final IMessageProcessingTrace trace;

    public FileAttachmentsResolver(IContext context) {
        this.context = context;
        // The trace may be absent from the context; info checks for null before logging.
        this.trace = context.getAs(IMessageProcessingTrace.class);
    }

    public AttachmentCollection resolve(
            IFileCollection files, VariablesParser parser) throws Exception {

        AttachmentCollection attachments = new AttachmentCollection();

        for (IFile file : files) {
            if (file instanceof IStoredAttachmentRef storedAttachment) {
                addStoredAttachment(attachments, storedAttachment.getAttachmentId());
                continue;
            }

            if (file instanceof IFilePath filePath) {
                addFileAttachment(attachments, filePath, parser);
            }
        }

        return attachments;
    }

    private void addFileAttachment(
            AttachmentCollection attachments, IFilePath file, VariablesParser parser) throws Exception {
        String path = parser.proceed(file.getPath(), ContentFormatType.TEXT);
        // A path is rejected when substitution adds ".." segments or turns a relative or null path
        // into an absolute one. A configured path with no ".." whose substituted form is
        // "../x.pdf" counts 1 against 0 and is rejected.
        if (parentSegments(path) > parentSegments(file.getPath())
                || (new File(path).isAbsolute()
                        && (file.getPath() == null || !new File(file.getPath()).isAbsolute()))) {
            info("File path '%s' leaves its configured folder. Attachment not added to message.", path);
            return;
        }
        var attachFile = new File(path);

        if (!attachFile.exists()) {
            info("File not exists '%s'. Attachment not added to message.", path);
            return;
        }

        // The whole file is read into memory.
        byte[] content = Files.readAllBytes(attachFile.toPath());

        // probeContentType can return null, so the generic octet-stream type is used.
        String contentType = Optional
                .ofNullable(Files.probeContentType(attachFile.toPath()))
                .orElse("application/octet-stream");

        // Only the bare file name is used as the attachment name, not the folder.
        attachments.add(Attachment.of(attachFile.getName(), content, contentType));

        info("Attachment from file '%s'.", path);
    }

    private void addStoredAttachment(
            AttachmentCollection attachments, String attachmentId) {
        // Without a collection in the context, an empty one is used, so the id is logged as not
        // found.
        Optional
                .ofNullable(context.getAs(StoredAttachmentCollection.class))
                .orElseGet(StoredAttachmentCollection::new)
                .findById(attachmentId)
                .ifPresentOrElse(storedAttachment -> {
                    attachments.add(
                            Attachment.of(
                                    storedAttachment.fileName(),
                                    storedAttachment.content(),
                                    storedAttachment.contentType()));
                    info("Stored attachment '%s'.", storedAttachment.name());
                }, () -> info(
                        "Stored attachment '%s' not found. Attachment not added to message.",
                        attachmentId));
    }

    /**
     * Counts ".." segments split on either slash kind, so "a/../b\..\c" gives 2 and null gives 0.
     */
    static long parentSegments(String path) {
        if (path == null) {
            return 0;
        }
        return Arrays.stream(path.split("[/\\\\]"))
                .filter(".."::equals)
                .count();
    }

    private void info(String format, Object... args) {
        if (Objects.nonNull(trace)) {
            trace.info(format, args);
        }
    }

}
