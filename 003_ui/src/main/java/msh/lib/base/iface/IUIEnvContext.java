package msh.lib.base.iface;

/**
 * Environment of a desktop application
 *
 */
public interface IUIEnvContext {

	String getAppID();

	IVersionInfo getAppVersion();
}
