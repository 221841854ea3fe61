/*
 * Walks a TAR archive held in memory with commons-compress's TarArchiveInputStream and collects
 * one RawEntry per header, checking the count limit before each one. Every entry that isn't a
 * regular file is recorded with the directory flag set and no content. Regular files are passed to
 * ArchiveLister.read with the TAR stream, which is positioned on that entry's data, and
 * getNextEntry then moves past whatever was left unread. Any runtime or I/O failure becomes a
 * corrupted-TAR UnreadableException.
 */
package msh.app.lib.attachments.archive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/** Plain TAR listing. TAR has no encryption concept, so entries are never protected. */
class TarArchiveLister implements ArchiveLister {

    @Override
    public List<RawEntry> list(byte[] bytes, Scan scan, int depth)
            throws IOException {
        try (var tar = new TarArchiveInputStream(new ByteArrayInputStream(bytes))) {
            var entries = new ArrayList<RawEntry>();
            var entry = tar.getNextEntry();
            while (Objects.nonNull(entry)) {
                ArchiveLister.checkCount(entries.size() + 1, scan.limits());
                // Links and other special entries also fall here and get the directory flag.
                if (!entry.isFile()) {
                    var outcome = new RawEntry(ArchiveLister.entry(entry.getName(), entry.getSize(), true, false, depth,
                            ArchiveEntry.NO_HEADER), Optional.empty());
                    entries.add(outcome);
                } else {
                    // The shared TAR stream is passed as is; closing it is left to the outer
                    // try-with-resources.
                    entries.add(ArchiveLister.read(entry.getName(), entry.getSize(), false, tar, scan, depth));
                }
                entry = tar.getNextEntry();
            }
            return entries;
        }
        catch (UnreadableException unreadableException) {
            // Passed through unchanged so it isn't rewrapped as corruption by the broader catch
            // below.
            throw unreadableException;
        }
        catch (IOException | RuntimeException ex) {
            throw new UnreadableException("corrupted TAR archive", ex);
        }
    }
}
