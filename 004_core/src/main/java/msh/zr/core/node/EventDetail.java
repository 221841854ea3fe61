package msh.zr.core.node;

/** One event plus its stored trace. */
public record EventDetail(EventItem event, String trace) {}
