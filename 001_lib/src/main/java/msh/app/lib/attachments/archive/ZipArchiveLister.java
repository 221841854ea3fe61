/*
 * Lists a ZIP archive held in memory with commons-compress's ZipFile, which reads the entry table
 * instead of scanning the data. Each entry is counted against the scan limits. Directories,
 * entries with the encryption bit set and entries the library can't decode are recorded without
 * content. Every other entry is opened, handed to ArchiveLister.read and closed before the next
 * one. Any I/O or runtime failure other than UnreadableException becomes a corrupted-ZIP error.
 */
package msh.app.lib.attachments.archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

/** ZIP listing. Encryption is flagged per entry, so no member data is read to know it. */
class ZipArchiveLister implements ArchiveLister {

    @Override
    public List<RawEntry> list(byte[] bytes, Scan scan, int depth)
            throws IOException {
        try (var zip = ZipFile.builder()
                .setSeekableByteChannel(new SeekableInMemoryByteChannel(bytes))
                .get()) {
            var entries = new ArrayList<RawEntry>();
            // Entries come from ZipFile's entry table, copied into a list before the walk.
            for (var zipEntry : Collections.list(zip.getEntries())) {
                ArchiveLister.checkCount(entries.size() + 1, scan.limits());
                // The encryption bit comes from the general-purpose flags, so no member data is
                // read to learn it.
                boolean protect = zipEntry.getGeneralPurposeBit().usesEncryption();
                // canReadEntryData is false for entries the library can't decompress, and those
                // are listed without content.
                if (zipEntry.isDirectory() || protect || !zip.canReadEntryData(zipEntry)) {
                    var outcome = new RawEntry(ArchiveLister.entry(zipEntry.getName(), zipEntry.getSize(),
                            zipEntry.isDirectory(), protect, depth, ArchiveEntry.NO_HEADER), Optional.empty());
                    entries.add(outcome);
                } else {
                    // Each entry's stream is closed right after it is read, before the next entry
                    // is opened.
                    try (var in = zip.getInputStream(zipEntry)) {
                        entries.add(ArchiveLister.read(zipEntry.getName(), zipEntry.getSize(), false, in, scan, depth));
                    }
                }
            }
            return entries;
        }
        catch (UnreadableException unreadableException) {
            throw unreadableException;
        }
        catch (IOException | RuntimeException ex) {
            throw new UnreadableException("corrupted ZIP archive", ex);
        }
    }
}
