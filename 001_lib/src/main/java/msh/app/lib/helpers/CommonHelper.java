package msh.app.lib.helpers;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;

/**
 * Size and comparison arithmetic shared by the conditions, actions and thresholds.
 */
public class CommonHelper {

    private static final long KILOBYTE = 1024L;

    /**
     * The value in bytes: 2 MB gives 2 * 1024 * 1024.
     */
    public static long recalculateBytes(long value, SizeUnit sizeUnit) {
        return switch (sizeUnit) {
            case KB -> value * KILOBYTE;
            case MB -> value * KILOBYTE * KILOBYTE;
            case GB -> value * KILOBYTE * KILOBYTE * KILOBYTE;
        };
    }

    /**
     * True when the measured value (lhs) stands in the given relation to the limit (rhs): GT with
     * 5 and 3 is true.
     */
    public static boolean checkLhsAndRhsByComparisonType(long lhs, long rhs, ComparisonType comparisonType) {
        return switch (comparisonType) {
            case GT -> lhs > rhs;
            case GE -> lhs >= rhs;
            case LT -> lhs < rhs;
            case LE -> lhs <= rhs;
            case EQ -> lhs == rhs;
            case NE -> lhs != rhs;
        };
    }
}
