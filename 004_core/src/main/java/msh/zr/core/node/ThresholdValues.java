package msh.zr.core.node;

import java.util.List;

/**
 * One page of threshold values, with the cursor to resume from.
 */
public record ThresholdValues(List<ThresholdValue> values, long cursor, boolean more, String log) {

    /**
     * A page without a log gets an empty string, never null.
     */
    public ThresholdValues(List<ThresholdValue> values, long cursor, boolean more) {
        this(values, cursor, more, "");
    }
}
