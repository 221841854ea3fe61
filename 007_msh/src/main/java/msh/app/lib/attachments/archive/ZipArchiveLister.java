/*
 * Lists the entries of a ZIP archive held in memory. Each readable file entry is read through
 * ArchiveLister.read. Directories, encrypted entries and entries whose data cannot be read are
 * recorded by metadata alone. Failures surface as ArchiveLister.UnreadableException.
 */
package msh.app.lib.attachments.archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

class ZipArchiveLister implements ArchiveLister {

    @Override
    public List<ArchiveLister.RawEntry> list(byte[] archive, ArchiveLister.Scan scan, int depth) throws IOException {
        try (var zip = ZipFile.builder().setSeekableByteChannel(new SeekableInMemoryByteChannel(archive)).get()) {
            var result = new ArrayList<ArchiveLister.RawEntry>();
            for (var entry : Collections.list(zip.getEntries())) {
                // Checks the count including this entry before adding it, so the limit applies
                // before any data is read.
                ArchiveLister.checkCount(result.size() + 1, scan.limits());
                var encrypted = entry.getGeneralPurposeBit().usesEncryption();

                if (entry.isDirectory() || encrypted || !zip.canReadEntryData(entry)) {
                    // No data stream is opened for these entries, so their content stays empty.
                    result.add(new ArchiveLister.RawEntry(ArchiveLister.entry(entry.getName(), entry.getSize(), entry.isDirectory(), encrypted, depth, ArchiveEntry.NO_HEADER), Optional.empty()));
                    continue;
                }

                try (var input = zip.getInputStream(entry)) {
                    result.add(ArchiveLister.read(entry.getName(), entry.getSize(), false, input, scan, depth));
                }
            }
            return result;
        } catch (ArchiveLister.UnreadableException ex) {
            // Passed through unchanged so that the catch below does not wrap it again.
            throw ex;
        } catch (IOException | RuntimeException ex) {
            // Any other I/O or runtime failure while opening or walking the archive is reported as
            // a corrupted archive, keeping the cause.
            throw new ArchiveLister.UnreadableException("corrupted ZIP archive", ex);
        }
    }
}
