package msh.app.lib.attachments.archive;

import java.util.List;

// The result of the inspection of one archive, readable or not, together with the reason when it is not.
public record ArchiveListing(ArchiveFormat format, List<ArchiveEntry> entries, boolean readable, String reason, boolean encryptedNames) {

    static ArchiveListing readable(ArchiveFormat format, List<ArchiveEntry> entries) {
        return new ArchiveListing(format, entries, true, "", false);
    }

    static ArchiveListing unreadable(ArchiveFormat format, String reason) {
        return new ArchiveListing(format, List.of(), false, reason, false);
    }

    /**
     * A listing with encrypted names is also unreadable. flatten tests readable before
     * encryptedNames.
     */
    static ArchiveListing withEncryptedNames(ArchiveFormat format, String reason) {
        return new ArchiveListing(format, List.of(), false, reason, true);
    }

    /**
     * Directories are dropped, because entries from read are never directories.
     */
    public List<ArchiveEntry> files() {
        return entries.stream().filter(ArchiveEntry::isFile).toList();
    }

}
