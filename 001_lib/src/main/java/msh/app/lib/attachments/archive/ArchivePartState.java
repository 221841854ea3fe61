package msh.app.lib.attachments.archive;

import jakarta.activation.DataHandler;
import jakarta.mail.Part;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;

// The archive-related state memorized for one part: the detected format, the content read so far,
// and one listing per limits set. The header is read once, the content as little as possible.
// The state belongs to one DataHandler of the part; describes tells whether it still does.
final class ArchivePartState {

    private static final ArchiveInspector INSPECTOR = new ArchiveInspector();

    /**
     * Held weakly so this state does not keep the handler alive. Once it is collected, describes
     * fails for any non-null handler and the state is rebuilt.
     */
    private final WeakReference<DataHandler> dataHandler;
    private final Map<ArchiveLimits, Optional<ArchiveListing>> listings = new HashMap<>();

    private Optional<ArchiveFormat> format = Optional.empty();
    /**
     * Needed because an empty Optional means both "not yet detected" and "no known format".
     */
    private boolean detected;
    private byte[] content;
    private boolean complete;

    ArchivePartState(DataHandler dataHandler) {
        this.dataHandler = new WeakReference<>(dataHandler);
    }

    boolean describes(DataHandler current) {
        return dataHandler.get() == current;
    }

    /**
     * Reads only the detection bytes when nothing was read yet. Otherwise it detects on whatever
     * content is already held. Fewer bytes than requested means the stream ended, so the content
     * is complete.
     */
    synchronized Optional<ArchiveFormat> format(Part part) {
        if (!detected) {
            if (Objects.isNull(content)) {
                content = read(part, ArchiveFormat.DETECTION_BYTES);
                complete = content.length < ArchiveFormat.DETECTION_BYTES;
            }
            format = ArchiveFormat.detect(content);
            detected = true;
        }
        return format;
    }

    // The content, read up to the max bytes plus one so that a larger part can be told apart;
    // read again when an earlier read was cut short within this limit.
    synchronized byte[] content(Part part, long maxBytes) {
        if (Objects.isNull(content) || (!complete && content.length <= maxBytes)) {
            var limit = (int) Math.min(Integer.MAX_VALUE - 16, maxBytes + 1);
            content = read(part, limit);
            complete = content.length < limit;
        }
        return content;
    }

    /**
     * Empty results for unrecognised content are cached too; only a missing key is null.
     */
    synchronized Optional<ArchiveListing> listing(Part part, String fileName, ArchiveLimits limits) {
        var cached = listings.get(limits);
        if (Objects.nonNull(cached))
            return cached;
        var listing = INSPECTOR.inspect(content(part, limits.maxBytes()), fileName, limits);
        listings.put(limits, listing);
        return listing;
    }

    @SneakyThrows
    private static byte[] read(Part part, int limit) {
        try (var input = part.getInputStream()) {
            return input.readNBytes(limit);
        }
    }

}
