package msh.app.lib.attachments.archive;

// One item of an archive.
public record ArchiveEntry(String path, String fileName, long size, boolean directory, boolean encrypted, int depth, byte[] header) {

    static final byte[] NO_HEADER = new byte[0];

    // The last segment of the path, with either separator, "\" included, and trailing separators ignored.
    public static String fileNameOf(String path) {
        var normalized = path.replace('\\', '/');
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized.substring(normalized.lastIndexOf('/') + 1);
    }

    public boolean isFile() {
        return !directory;
    }

}
