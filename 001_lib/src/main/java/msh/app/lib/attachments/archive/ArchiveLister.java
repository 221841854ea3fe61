package msh.app.lib.attachments.archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

// Listing one kind of archive.
// The bytes the lister reads count against the budget of the whole inspection,
// the entries listed count against the maximum number of entries, and an entry carries no bytes beyond its header.
interface ArchiveLister {

    // An entry of the listed archive, and the listing of the archive the entry is, if it is a nested one.
    record RawEntry(ArchiveEntry entry, Optional<ArchiveListing> nested) {}

    // How a listed nested archive is listed, by the orchestrator that owns its format dispatch.
    @FunctionalInterface
    interface NestedLister {
        ArchiveListing list(ArchiveFormat format, byte[] content, String fileName, Scan scan, int depth) throws TooLargeException;
    }

    // What the lister needs to cooperate with the inspection scope: the limits set, the budget whose
    // allowance it reads the entries within, and the lister for any nested archive.
    record Scan(ArchiveLimits limits, ArchiveBudget budget, NestedLister nested) {}

    // The archive cannot be listed, and a reason is to be displayed.
    class UnreadableException extends IOException {
        UnreadableException(String message) {
            super(message);
        }
        UnreadableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // The entry names are encrypted and cannot be read; the archive is reported as carrying encrypted names.
    class EncryptedNamesException extends UnreadableException {
        EncryptedNamesException(String message) {
            super(message);
        }
        EncryptedNamesException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // The decompression budget was exhausted. Unlike the other causes, it propagates through every
    // nesting level up to the top inspection.
    class TooLargeException extends UnreadableException {
        TooLargeException(String message) {
            super(message);
        }
    }

    /**
     * Depth is 0 for the top archive and grows by one per nesting level.
     */
    List<RawEntry> list(byte[] content, Scan scan, int depth) throws IOException;

    // Reading one entry to be listed. Its header is read, and when it starts a nested archive that may be
    // inspected, the rest of it up to the limits, to list it. Every byte read is charged to the budget.
    static RawEntry read(String path, long size, boolean encrypted, InputStream input, Scan scan, int depth) throws IOException {
        var limits = scan.limits();
        var budget = scan.budget();
        byte[] header = input.readNBytes(ArchiveLimits.HEADER_BYTES);
        budget.take(header.length);
        Optional<ArchiveListing> nested = Optional.empty();
        // With the default maximum depth of 3, entries at depths 0 to 2 may open nested archives,
        // so the deepest nested listing is at depth 3.
        var nestedAllowed = limits.inspectNested() && (depth + 1) <= limits.maxDepth();
        var format = nestedAllowed ? ArchiveFormat.detect(header) : Optional.<ArchiveFormat>empty();
        if (format.isPresent()) {
            var whole = new ByteArrayOutputStream();
            whole.write(header);
            // The header is subtracted so the whole archive reaches at most maxBytes + 1 bytes,
            // the extra byte revealing oversize. The budget cap means an overdraft throws
            // TooLargeException at the next take.
            var allowed = Math.min(limits.maxBytes() + 1 - header.length, budget.left() + 1);
            byte[] rest = input.readNBytes((int) Math.min(Integer.MAX_VALUE - 16, allowed));
            budget.take(rest.length);
            whole.write(rest);
            // An oversized nested archive is not listed, and its entry stays as a plain file.
            if (whole.size() <= limits.maxBytes())
                nested = Optional.of(scan.nested().list(format.get(), whole.toByteArray(), ArchiveEntry.fileNameOf(path), scan, depth + 1));
        }
        return new RawEntry(entry(path, size, false, encrypted, depth, header), nested);
    }

    /**
     * Truncation enforces the rule that an entry holds no more than HEADER_BYTES of content.
     */
    static ArchiveEntry entry(String path, long size, boolean directory, boolean encrypted, int depth, byte[] header) {
        return new ArchiveEntry(path, ArchiveEntry.fileNameOf(path), size, directory, encrypted, depth,
            header.length > ArchiveLimits.HEADER_BYTES ? Arrays.copyOf(header, ArchiveLimits.HEADER_BYTES) : header);
    }

    /**
     * Exactly maxEntries is accepted; one more fails.
     */
    static void checkCount(int count, ArchiveLimits limits) throws UnreadableException {
        if (count > limits.maxEntries())
            throw new UnreadableException("more than %d entries".formatted(limits.maxEntries()));
    }

}
