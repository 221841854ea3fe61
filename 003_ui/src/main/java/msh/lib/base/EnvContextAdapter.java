package msh.lib.base;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;

/**
 * Environment with named values and no directories: the application's environments extend it, and the rules
 * tester runs on it as it is
 *
 */
public class EnvContextAdapter implements IEnvContext {

	private final Map<String, String> values = new HashMap<>();

	/**
	 * Sets a named value of the environment
	 *
	 * @param key   - the name of the value
	 * @param value - the value
	 */
	public synchronized void put(final String key, final String value) {
		values.put(key, value);
	}

	@Override
	public synchronized String get(final String key) {
		return values.get(key);
	}

	@Override
	public String getAppName() {
		return null;
	}

	@Override
	public IVersionInfo getAppVersion() {
		return new VersionInfo();
	}

	@Override
	public String getAppID() {
		return null;
	}

	@Override
	public String getAppSettingsDirPath() {
		return null;
	}

	@Override
	public String getAppLicenseFileName() {
		return null;
	}

	@Override
	public String getAppSettingsFileName() {
		return null;
	}

	@Override
	public String getAppDiagnosticLogsDirPath() {
		return null;
	}

	@Override
	public Path getUsersPropertiesDirPath() {
		return null;
	}

	@Override
	public long getCurrentTimeInSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	@Override
	public String getAppLdapCacheDirPath() {
		return null;
	}
}
