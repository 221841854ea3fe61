/*
 * Detects an archive's format from its leading bytes, then lists it through one recursive listing
 * method that every nested archive re-enters at one level deeper. A single Scan carries the
 * limits, one shared byte budget for the whole inspection and a reference back to listing, so
 * format-specific listers can hand nested archives back to this dispatch. The lister results are
 * flattened, with nested entries placed under their container's path. A TooLargeException passes
 * up through every nesting level to the top-level inspect. Other failures become an unreadable or
 * encrypted-names listing at the level where they happen.
 */
package msh.app.lib.attachments.archive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Lists the contents of an archive attachment. It reads the archive structure but never executes anything.
// The descending into nested archives is capped to a maximum depth, the length of an archive is capped
// to the byte limit, and the unpacked bytes are charged to a budget to catch archive bombs.
// Having reached any limit, the listing is reported unreadable with its reason; nothing throws against the app.
@Slf4j
public class ArchiveInspector {

    /**
     * The one TAR lister is reused for plain TAR and for the TAR found inside a GZIP; the other
     * listers are created for each call.
     */
    private final TarArchiveLister tarLister = new TarArchiveLister();

    /**
     * Empty only when no archive signature matches; otherwise there is always a listing, readable
     * or not.
     */
    public Optional<ArchiveListing> inspect(byte[] content, String fileName, ArchiveLimits limits) {
        return ArchiveFormat.detect(content).map(format -> inspect(format, content, fileName, limits));
    }

    private ArchiveListing inspect(ArchiveFormat format, byte[] content, String fileName, ArchiveLimits limits) {
        // The budget is maxBytes times ten, e.g. 1,048,576 gives 10,485,760 bytes, shared across
        // every nesting level.
        var scan = new ArchiveLister.Scan(limits, new ArchiveBudget(limits.maxTotalBytes()), this::listing);
        try {
            return listing(format, content, fileName, scan, 0);
        } catch (ArchiveLister.TooLargeException ex) {
            // The reason is reported against the outermost format, even when the budget ran out
            // deep inside a nested archive.
            return ArchiveListing.unreadable(format, ex.getMessage());
        }
    }

    private ArchiveListing listing(ArchiveFormat format, byte[] content, String fileName, ArchiveLister.Scan scan, int depth)
            throws ArchiveLister.TooLargeException {
        try {
            // A GZIP is unwrapped: holding a TAR, it is listed as TAR_GZIP, otherwise as its single entry.
            var listedFormat = format;
            List<ArchiveLister.RawEntry> raw;
            if (format == ArchiveFormat.GZIP) {
                var unpacked = gunzip(content, scan);
                if (ArchiveFormat.detect(unpacked).filter(ArchiveFormat.TAR::equals).isPresent()) {
                    listedFormat = ArchiveFormat.TAR_GZIP;
                    raw = tarLister.list(unpacked, scan, depth);
                } else {
                    raw = List.of(ArchiveLister.read(gunzippedName(fileName), unpacked.length, false, new ByteArrayInputStream(unpacked), scan, depth));
                }
            }
            else {
                raw = lister(format).list(content, scan, depth);
            }
            return ArchiveListing.readable(listedFormat, flatten(raw, scan.limits()));
        } catch (ArchiveLister.TooLargeException ex) {
            // This catch has to come first: TooLargeException is an UnreadableException and an
            // IOException, so the later catches would otherwise stop it here instead of letting it
            // reach the top.
            throw ex;
        } catch (ArchiveLister.EncryptedNamesException ex) {
            // This must also come before the UnreadableException catch, because it is a subclass
            // of it.
            return ArchiveListing.withEncryptedNames(format, ex.getMessage());
        } catch (ArchiveLister.UnreadableException ex) {
            return ArchiveListing.unreadable(format, ex.getMessage());
        } catch (IOException | RuntimeException ex) {
            log.debug("Archive {} could not be listed", fileName, ex);
            return ArchiveListing.unreadable(format, "could not be read");
        }
    }

    private static List<ArchiveEntry> flatten(List<ArchiveLister.RawEntry> raw, ArchiveLimits limits) throws ArchiveLister.UnreadableException {
        var entries = new ArrayList<ArchiveEntry>();
        for (var rawEntry : raw) {
            var entry = rawEntry.entry();
            var nested = rawEntry.nested();
            // For a container entry "a.zip" whose nested listing is readable and holds
            // "docs/x.txt", the container is replaced by "a.zip/docs/x.txt". With encrypted names,
            // the container itself is kept and marked encrypted.
            if (nested.filter(ArchiveListing::readable).isPresent())
                nested.get().entries().stream().map(inner -> under(entry.path(), inner)).forEach(entries::add);
            else if (nested.filter(ArchiveListing::encryptedNames).isPresent())
                entries.add(encrypted(entry));
            else
                entries.add(entry);
            // The count is checked after each raw entry, nested expansions included. With the
            // default 10,000, the 10,001st flattened entry makes the whole listing unreadable.
            ArchiveLister.checkCount(entries.size(), limits);
        }
        return entries;
    }

    private static ArchiveEntry encrypted(ArchiveEntry entry) {
        return new ArchiveEntry(entry.path(), entry.fileName(), entry.size(), entry.directory(), true, entry.depth(), entry.header());
    }

    private static ArchiveEntry under(String parentPath, ArchiveEntry inner) {
        // The inner depth is kept, so the entry still records how deep it was nested.
        return new ArchiveEntry(parentPath + "/" + inner.path(), inner.fileName(), inner.size(), inner.directory(), inner.encrypted(), inner.depth(), inner.header());
    }

    // The switch over the enum is exhaustive.
    private ArchiveLister lister(ArchiveFormat format) {
        return switch (format) {
            case ZIP -> new ZipArchiveLister();
            case SEVEN_ZIP -> new SevenZipArchiveLister();
            case RAR4, RAR5 -> new RarArchiveLister(format);
            case TAR, TAR_GZIP, GZIP -> tarLister;
        };
    }

    private static byte[] gunzip(byte[] content, ArchiveLister.Scan scan) throws IOException {
        var limits = scan.limits();
        try (var input = new GzipCompressorInputStream(new ByteArrayInputStream(content))) {
            // This reads at most one byte past the smaller of the two caps, so overflow shows
            // without reading the rest. With maxBytes 1000 and 500 budget left, 501 bytes are read
            // and take throws TooLarge.
            var allowed = Math.min(limits.maxBytes() + 1, scan.budget().left() + 1);
            var unpacked = input.readNBytes((int) Math.min(Integer.MAX_VALUE - 16, allowed));
            // The budget is charged before the size check, so running out of budget wins over the
            // per-archive size reason.
            scan.budget().take(unpacked.length);
            if (unpacked.length > limits.maxBytes())
                throw new ArchiveLister.UnreadableException("larger than %d KB once decompressed".formatted(limits.maxBytes() / 1024));
            return unpacked;
        }
    }

    /**
     * The suffix check ignores case, e.g. "Logs.TGZ" gives "Logs.tar", "data.gz" gives "data", and
     * any other name is kept as it is.
     */
    private static String gunzippedName(String fileName) {
        var lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".tgz"))
            return fileName.substring(0, fileName.length() - 4) + ".tar";
        if (lower.endsWith(".gz"))
            return fileName.substring(0, fileName.length() - 3);
        return fileName;
    }

}
