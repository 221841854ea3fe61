/*
 * Holds the application's fixed identity values, the default database file names and its version
 * info. The version info is loaded once through VersionResource when the class is first
 * initialized. The class cannot be instantiated.
 */
package msh.zr.core;

import msh.lib.base.VersionResource;
import msh.lib.base.iface.IVersionInfo;

public final class ZrApp {

    public static final String APP_NAME = "MSH Zimbra Rules";
    public static final String APP_ID = "LIC-MSHZR-AA2";
    public static final String LICENSE_FILE_NAME = "license.key";

    /**
     * These are bare file names; ZrPaths places each one under the install directory's etc folder
     * unless a path is configured.
     */
    public static final String DEFAULT_WEB_DB_FILENAME = "msh-zr-web.db";
    public static final String DEFAULT_MASTER_DB_FILENAME = "msh-zr-master.db";
    public static final String DEFAULT_NODE_DB_FILENAME = "msh-zr-node.db";
    public static final String DEFAULT_MILTER_DB_FILENAME = "msh-zr-milter.db";

    private static final IVersionInfo VERSION = VersionResource.load(ZrApp.class, "msh-zr-version.properties");

    private ZrApp() {}

    public static IVersionInfo version() {
        return VERSION;
    }
}
