package msh.zr.core.node;

/** A threshold value tagged with its source. */
public record RemoteThresholdValue(String source, ThresholdValue value) {}
