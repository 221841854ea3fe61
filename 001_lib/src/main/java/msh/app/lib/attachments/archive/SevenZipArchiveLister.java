/*
 * Lists a 7z archive held in memory with commons-compress, with decompression memory capped at
 * MAX_MEMORY_KB. Each entry is counted against the scan limits. Directories, encrypted entries and
 * entries without data are recorded without content. Every other entry is handed to
 * ArchiveLister.read through a stream over SevenZFile's current entry, and the part of the
 * previous entry left unread is charged to the scan budget first. A password requirement, the
 * memory cap or any other failure becomes a specific archive exception.
 */
package msh.app.lib.attachments.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.apache.commons.compress.MemoryLimitException;
import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

/** 7-Zip listing through {@code commons-compress}, under a decompression memory cap. */
class SevenZipArchiveLister implements ArchiveLister {

    /// Memory ceiling for decompression, in kilobytes.
    static final int MAX_MEMORY_KB = 131_072; // 128 MiB

    @Override
    public List<RawEntry> list(byte[] bytes, Scan scan, int depth)
            throws IOException {
        // The archive is read straight from the byte array through a seekable in-memory channel;
        // try-with-resources closes it on every exit path.
        try (var sevenZip = SevenZFile.builder()
                .setSeekableByteChannel(new SeekableInMemoryByteChannel(bytes))
                .setMaxMemoryLimitKb(MAX_MEMORY_KB)
                .get()) {
            var entries = new ArrayList<RawEntry>();
            // Zero until a readable entry has been read, so the first readable entry charges
            // nothing.
            long pendingSeek = 0;
            var entry = sevenZip.getNextEntry();
            while (Objects.nonNull(entry)) {
                ArchiveLister.checkCount(entries.size() + 1, scan.limits());
                boolean protect = isEncrypted(entry);
                // Encrypted or stream-less entries can't be read, so only their name, size and
                // flags are kept.
                if (entry.isDirectory() || protect || !entry.hasStream()) {
                    var outcome = new RawEntry(ArchiveLister.entry(entry.getName(), entry.getSize(),
                            entry.isDirectory(), protect, depth, ArchiveEntry.NO_HEADER), Optional.empty());
                    entries.add(outcome);
                } else {
                    // Count the rest of the previous entry, which is decoded while skipping past it.
                    scan.budget().take(pendingSeek);
                    var outcome = ArchiveLister.read(entry.getName(), entry.getSize(), false,
                            entryStream(sevenZip), scan, depth);
                    entries.add(outcome);
                    pendingSeek = Math.max(0, entry.getSize() - 265L);
                }
                entry = sevenZip.getNextEntry();
            }
            return entries;
        }
        catch (PasswordRequiredException ex) {
            // Raised when the archive needs a password to read its headers, so entry names can't
            // be listed.
            throw new EncryptedNamesException("7z archive with encrypted file names", ex);
        }
        catch (MemoryLimitException ex) {
            // 131072 KB / 1024 gives 128 in the message.
            throw new UnreadableException(
                    "needs more than %d MB of memory to decompress".formatted(MAX_MEMORY_KB / 1024), ex);
        }
        catch (UnreadableException unreadableException) {
            throw unreadableException;
        }
        catch (IOException | RuntimeException ex) {
            throw new UnreadableException("corrupted 7z archive", ex);
        }
    }

    /**
     * Whether the entry's content is encrypted with AES-256/SHA-256.
     */
    private static boolean isEncrypted(SevenZArchiveEntry entry) {
        try {
            // Any AES-256/SHA-256 step in the content method chain marks the entry as protected.
            return StreamSupport.stream(entry.getContentMethods().spliterator(), false)
                    .anyMatch(method -> method.getMethod() == SevenZMethod.AES256SHA256);
        }
        catch (RuntimeException ex) {
            return false; // an unreadable method list counts as not encrypted
        }
    }

    /**
     * The current entry's data, read through {@link SevenZFile} without closing it.
     */
    private static InputStream entryStream(SevenZFile sevenZip) {
        // Only the read methods are overridden, so close keeps InputStream's no-op and a consumer
        // closing this stream leaves the SevenZFile open.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return sevenZip.read();
            }

            @Override
            public int read(byte[] buffer, int off, int len) throws IOException {
                return sevenZip.read(buffer, off, len);
            }
        };
    }

}
