package msh.app.lib.protector;

import java.io.Serializable;

import msh.app.lib.ComparisonType;
import msh.lib.base.IntervalUnitType;

/**
 * A limit on the number of events: the number of events within the last count interval units is
 * compared with the value as the comparison says, for example more than 5 within 1 HOUR.
 */
public record Threshold(int value, ComparisonType comparisonType, int count, IntervalUnitType intervalUnitType) implements Serializable {
}
