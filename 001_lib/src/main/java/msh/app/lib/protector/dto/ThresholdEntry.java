package msh.app.lib.protector.dto;

import java.util.ArrayDeque;
import java.util.Deque;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import msh.lib.base.IntervalUnitType;

/**
 * The recorded event times of one identifier, in seconds and oldest first, with the window of the
 * threshold they were last checked against.
 */
@Getter
@Setter
@Builder
public class ThresholdEntry {

    private String id;

    private int count;

    private IntervalUnitType intervalUnitType;

    @Builder.Default
    private Deque<Long> values = new ArrayDeque<>();
}
