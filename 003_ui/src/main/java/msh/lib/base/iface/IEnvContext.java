package msh.lib.base.iface;

import java.nio.file.Path;

/**
 * The environment of the running application: its name, version, directories and named values
 *
 */
public interface IEnvContext {

	/**
	 * Gets a named value of the environment
	 *
	 * @param key - the name of the value
	 * @return the value, or null when none is set
	 */
	String get(String key);

	String getAppName();

	IVersionInfo getAppVersion();

	String getAppID();

	String getAppSettingsDirPath();

	String getAppLicenseFileName();

	String getAppSettingsFileName();

	String getAppDiagnosticLogsDirPath();

	Path getUsersPropertiesDirPath();

	/**
	 * Current time, used by rules that count messages over time
	 *
	 * @return seconds since the epoch
	 */
	long getCurrentTimeInSeconds();

	/**
	 * Folder of the cached directory (LDAP) entries
	 */
	String getAppLdapCacheDirPath();
}
