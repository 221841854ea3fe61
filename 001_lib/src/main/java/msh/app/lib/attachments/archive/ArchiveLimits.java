package msh.app.lib.attachments.archive;

// Everything that bounds the archive inspection scope.
public record ArchiveLimits(long maxBytes, int maxDepth, int maxEntries, boolean inspectNested) {

    public static final int DEFAULT_MAX_DEPTH = 3;
    public static final int DEFAULT_MAX_ENTRIES = 10_000;
    /**
     * Matches the detection length, so an entry's header is always enough to recognise a nested
     * archive.
     */
    public static final int HEADER_BYTES = ArchiveFormat.DETECTION_BYTES;
    public static final int TOTAL_BYTES_FACTOR = 10;

    public static ArchiveLimits of(long maxBytes, boolean inspectNested) {
        return new ArchiveLimits(maxBytes, DEFAULT_MAX_DEPTH, DEFAULT_MAX_ENTRIES, inspectNested);
    }

    // The bytes once decompressed, across the whole inspection.
    public long maxTotalBytes() {
        return Math.multiplyExact(maxBytes, TOTAL_BYTES_FACTOR);
    }

}
