/*
 * Holds one entry's id, window (count of interval units) and recorded event times in seconds for
 * XML; it is built either empty or with all four fields.
 */
package msh.app.lib.protector.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import msh.lib.base.IntervalUnitType;

/**
 * XML form of one threshold entry.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ThresholdEntryXml {

    private String id;

    private int count;

    private IntervalUnitType intervalUnitType;

    private Deque<Long> values = new ArrayDeque<>();
}
