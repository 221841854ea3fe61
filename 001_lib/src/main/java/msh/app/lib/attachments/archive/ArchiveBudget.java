package msh.app.lib.attachments.archive;

// The bytes allowance for a whole inspection. Recursion into nested archives and decompression charge
// what they actually produce, not what they claim, so a bomb hits this cap before it can exhaust memory.
final class ArchiveBudget {

    private final long total;
    private long left;

    ArchiveBudget(long total) {
        this.total = total;
        this.left = total;
    }

    long left() {
        return left;
    }

    /**
     * Negative amounts charge nothing. An overdraft empties the allowance before throwing, so
     * every later take also fails.
     */
    void take(long bytes) throws ArchiveLister.TooLargeException {
        var charged = Math.max(0, bytes);
        if (charged > left) {
            left = 0;
            throw new ArchiveLister.TooLargeException("more than %d KB once decompressed".formatted(total / 1024));
        }
        left -= charged;
    }

}
