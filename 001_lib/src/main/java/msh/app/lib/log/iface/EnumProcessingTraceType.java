package msh.app.lib.log.iface;

/**
 * Kind of a trace entry.
 */
public enum EnumProcessingTraceType {
	info,
	warning,
	exception
}
