/*
 * Supplies application identity, file names and directory layout to the environment-context base
 * class. Name, id and version come from ZrApp, and each directory is derived from the single
 * install path.
 */
package msh.zr.core;

import java.nio.file.Path;
import java.util.Objects;

import msh.app.lib.IO;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.helpers.FsUtils;
import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;

public class ZrEnvContext extends EnvContextAdapter
        implements IEnvContext {

    private final String installDirPath;

    public ZrEnvContext(String installDirPath) {
        this.installDirPath = installDirPath;
        // Seeds the license file name in the base key store so getAppLicenseFileName reads it
        // back. The settings file name is not put here, so getAppSettingsFileName returns whatever
        // the base holds under that key.
        this.put(IO.FILENAME_LICENSE, ZrApp.LICENSE_FILE_NAME);
    }

    @Override
    public String getAppName() {
        return ZrApp.APP_NAME;
    }

    @Override
    public IVersionInfo getAppVersion() {
        return ZrApp.version();
    }

    @Override
    public String getAppID() {
        return ZrApp.APP_ID;
    }

    @Override
    public String getAppLicenseFileName() {
        return this.get(IO.FILENAME_LICENSE);
    }

    @Override
    public String getAppSettingsFileName() {
        return this.get(IO.FILENAME_SETTINGS);
    }

    @Override
    public String getAppSettingsDirPath() {
        // Each directory getter returns null when no install path was given, instead of failing.
        // Otherwise the result sits under the install path, here in etc.
        return Objects.isNull(this.installDirPath)
                ? null
                : FsUtils.combinePath(this.installDirPath, "etc");
    }

    @Override
    public String getAppDiagnosticLogsDirPath() {
        return Objects.isNull(this.installDirPath)
                ? null
                : FsUtils.combinePath(this.installDirPath, "var", "log");
    }

    @Override
    public Path getUsersPropertiesDirPath() {
        // Built with java.nio rather than FsUtils, unlike the two string getters: /opt/zr becomes
        // /opt/zr/var/users.
        return Objects.isNull(this.installDirPath)
                ? null
                : Path.of(this.installDirPath)
                        .resolve("var")
                        .resolve("users");
    }
}
