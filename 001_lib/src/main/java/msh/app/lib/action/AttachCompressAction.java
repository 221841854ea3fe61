package msh.app.lib.action;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import msh.app.lib.Attachment;
import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachCompressActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.CommonHelper;
import msh.lib.base.iface.IContext;

/**
 * The "Compress Attachments" action: packs the attachments of the given size or larger into one
 * ZIP attachment, leaving out the files whose name or content type matches one of the
 * ';'-separated wildcard skip patterns, such as "*.zip; *.7z".
 */
public class AttachCompressAction extends ActionBase<AttachCompressActionDesc> {

    static final String ARCHIVE_NAME = "attachments.zip";

    private final Message message;

    public AttachCompressAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(AttachCompressActionDesc desc) {
        try {
            long limit = CommonHelper.recalculateBytes(desc.getValue(), desc.getSizeUnit());
            List<AttachmentParts.Item> packed = AttachmentParts.list(message).stream()
                .filter(item -> item.attachment().size() >= limit)
                .filter(item -> !AttachmentParts.matchesAny(item.attachment().fileName(), desc.getSkipFileName()))
                .filter(item -> !AttachmentParts.matchesAny(item.attachment().contentType(), desc.getSkipFileType()))
                .toList();
            if (packed.isEmpty()) {
                info("No attachment to compress.");
                return false;
            }

            ByteArrayOutputStream archive = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(archive)) {
                // A name that is already in the archive gets the file's number in front.
                Set<String> names = new HashSet<>();
                for (int index = 0; index < packed.size(); index++) {
                    Attachment attachment = packed.get(index).attachment();
                    String name = AttachmentParts.fileName(attachment, index);
                    zip.putNextEntry(new ZipEntry(names.add(name) ? name : (index + 1) + "-" + name));
                    zip.write(attachment.content());
                    zip.closeEntry();
                    info("Compressing attachment %s.", name);
                }
            }

            AttachmentParts.remove(message, packed);
            AttachmentParts.add(message, List.of(Attachment.of(ARCHIVE_NAME, archive.toByteArray(), "application/zip")));
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
