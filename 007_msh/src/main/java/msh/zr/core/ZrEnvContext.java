/*
 * Supplies this application's environment context: a fixed name, ID and version, file names read
 * back from the adapter's key-value store, and directories derived from the install path given at
 * construction. Each directory getter returns null when that install path is null.
 */
package msh.zr.core;

import java.nio.file.Path;
import java.util.Objects;

import msh.app.lib.IO;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.helpers.FsUtils;
import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;

public class ZrEnvContext extends EnvContextAdapter implements IEnvContext {
	private final String installDirPath;

	public ZrEnvContext(String installDirPath) {
		this.installDirPath = installDirPath;

		// Stored under the license key so that getAppLicenseFileName reads back "license.key"; the
		// settings file name is not stored here.
		put(IO.FILENAME_LICENSE, "license.key");
	}

	@Override
	public String getAppName() {
		return "MSH Zimbra Rules";
	}

	@Override
	public IVersionInfo getAppVersion() {
		return ZrApp.version();
	}

	@Override
	public String getAppID() {
		return "LIC-MSHZR-AA2";
	}

	@Override
	public String getAppLicenseFileName() {
		return get(IO.FILENAME_LICENSE);
	}

	@Override
	public String getAppSettingsFileName() {
		return get(IO.FILENAME_SETTINGS);
	}

	@Override
	public String getAppSettingsDirPath() {
		return Objects.isNull(installDirPath) ? null : FsUtils.combinePath(new String[]{installDirPath, "etc"});
	}

	@Override
	public String getAppDiagnosticLogsDirPath() {
		return Objects.isNull(installDirPath) ? null : FsUtils.combinePath(new String[]{installDirPath, "var", "log"});
	}

	@Override
	public Path getUsersPropertiesDirPath() {
		// Unlike the string getters, this builds a Path, such as <install>/var/users.
		return Objects.isNull(installDirPath) ? null : Path.of(installDirPath).resolve("var").resolve("users");
	}

}
