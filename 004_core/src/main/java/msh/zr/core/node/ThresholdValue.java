package msh.zr.core.node;

/**
 * One threshold counter value.
 */
public record ThresholdValue(long seq, String id, long value, long windowSeconds) {

    /** Whether the counter's window still covers the given moment. */
    public boolean countsAt(long nowSeconds) { return this.value + this.windowSeconds > nowSeconds; }
}
