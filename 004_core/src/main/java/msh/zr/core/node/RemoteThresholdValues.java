package msh.zr.core.node;

import java.util.List;

/** Threshold values gathered from several sources. */
public record RemoteThresholdValues(List<RemoteThresholdValue> values) {}
