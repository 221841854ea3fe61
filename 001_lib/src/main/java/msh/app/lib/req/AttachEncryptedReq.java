/*
 * Matches a message when at least one attachment is an archive that is password protected. proceed
 * takes the attachments from ArchiveListingCache under one size limit and stops at the first one
 * that encrypted reports. An attachment counts if its archive has encrypted names, cannot be read
 * while the unreadable setting says so, or lists an encrypted file. Exceptions are passed to
 * exception and give no match.
 */
package msh.app.lib.req;

import jakarta.mail.internet.MimeMessage;

import java.util.Objects;
import java.util.Optional;

import msh.app.lib.Message;
import msh.app.lib.attachments.archive.ArchiveAttachment;
import msh.app.lib.attachments.archive.ArchiveEntry;
import msh.app.lib.attachments.archive.ArchiveLimits;
import msh.app.lib.attachments.archive.ArchiveListing;
import msh.app.lib.attachments.archive.ArchiveListingCache;
import msh.app.lib.req.desc.iface.IAttachEncryptedReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.iface.IContext;

public class AttachEncryptedReq extends ReqBase<IAttachEncryptedReqDesc> {

    private final Message message;

    public AttachEncryptedReq (IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed (IAttachEncryptedReqDesc desc) {
        info("Attachment encrypted requirement.");
        MimeMessage mimeMessage = this.message.getMimeMessage();
        if (Objects.isNull(mimeMessage)) {
            info("Not match.");
            return false;
        }
        try {
            // Sizes below one are raised to one byte; for example, 0 becomes 1.
            long maxBytes = Math.max(1, desc.maxBytes());
            ArchiveLimits limits = ArchiveLimits.of(maxBytes, desc.isInspectNested());
            if (ArchiveListingCache.attachments(mimeMessage)
                    .stream()
                    .anyMatch(attachment -> encrypted(desc, attachment, limits))) {
                info("Match.");
                return true;
            }
        } catch (Exception ex) {
            exception(ex);
        }
        info("Not match.");
        return false;
    }

    private boolean encrypted (IAttachEncryptedReqDesc desc, ArchiveAttachment attachment, ArchiveLimits limits) {
        // Attachments with no archive format are skipped.
        if (attachment.format().isEmpty()) {
            return false;
        }
        String name = attachment.displayName();
        if (attachment.exceeds(limits.maxBytes())) {
            info("Attachment '%s' is larger than %d %s, not inspected.",
                name, desc.getMaxSize(), desc.getMaxSizeUnit());
            return false;
        }
        Optional<ArchiveListing> listing = attachment.listing(limits);
        // Without a listing nothing is known about the archive, so the attachment is not counted.
        if (listing.isEmpty()) {
            return false;
        }
        ArchiveListing archive = listing.get();
        String described = "Attachment '%s' (%s)".formatted(
            name, archive.format().getDisplayName());
        // An archive with encrypted file names counts as password protected.
        if (archive.encryptedNames()) {
            info("%s is password protected: %s.", described, archive.reason());
            return true;
        }
        // This test comes after the encrypted-names test, so an archive with encrypted names
        // counts as protected whatever the unreadable setting says.
        if (!archive.readable()) {
            info("%s cannot be read: %s. %s",
                described, archive.reason(),
                desc.isUnreadableAsEncrypted() ? "Treated as encrypted." : "Ignored.");
            return desc.isUnreadableAsEncrypted();
        }
        // One encrypted file entry is enough. A readable archive with no encrypted entry,
        // including an empty one, is not counted.
        Optional<ArchiveEntry> encryptedFile = firstEncrypted(archive);
        if (encryptedFile.isPresent()) {
            info("%s is password protected: '%s' is encrypted.",
                described, encryptedFile.get().path());
            return true;
        }
        info("%s is not encrypted.", described);
        return false;
    }

    /**
     * Returns the first file flagged encrypted, in listing order, or empty when there is none.
     */
    private static Optional<ArchiveEntry> firstEncrypted (ArchiveListing archive) {
        return archive.files()
                .stream()
                .filter(ArchiveEntry::encrypted)
                .findFirst();
    }

}
