package msh.app.lib.action;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import msh.app.lib.Attachment;
import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachSaveActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.templates.ContentFormatType;
import msh.lib.base.iface.IContext;

import org.apache.commons.io.FilenameUtils;

/**
 * The "Save Attachments" action: writes a copy of each attachment into the folder, whose path may
 * hold variables such as {message:id}; the message keeps its attachments.
 */
public class AttachSaveAction extends ActionBase<AttachSaveActionDesc> {

    private final IContext context;

    private final Message message;

    public AttachSaveAction(IContext context, Message message) {
        super(context);
        this.context = context;
        this.message = message;
    }

    @Override
    public boolean proceed(AttachSaveActionDesc desc) {
        try {
            return save(desc.getDirPath(), AttachmentParts.list(message)) > 0;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }

    /**
     * Writes the attachments of the items through the context's saver, or into this server's
     * folder without one, and returns how many were written.
     */
    int save(String dirPath, List<AttachmentParts.Item> items) throws Exception {
        Path directory = Path.of(AttachmentParts.parser(context, message).proceed(dirPath, ContentFormatType.TEXT));
        if (FileAttachmentsResolver.parentSegments(directory.toString()) > FileAttachmentsResolver.parentSegments(dirPath)) {
            throw new IllegalArgumentException("Attachment folder " + directory + " leaves the folder of its template.");
        }
        AttachmentSaverService saver = Optional.ofNullable(context.getAs(AttachmentSaverService.class))
            .orElseGet(AttachmentSaverService::new);
        // A name that is already saved from this message gets the file's number in front, so the
        // second file doesn't replace the first.
        Set<String> names = new HashSet<>();
        for (int index = 0; index < items.size(); index++) {
            Attachment attachment = items.get(index).attachment();
            String name = FilenameUtils.getName(AttachmentParts.fileName(attachment, index));
            Path file = saver.save(directory, names.add(name) ? name : (index + 1) + "-" + name, attachment.content());
            info("Attachment %s saved as %s.", attachment.fileName(), file);
        }
        return items.size();
    }
}
