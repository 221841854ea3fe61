/*
 * Holds application-wide constants: an RMI settings key, a license ID, a display name, and version
 * info loaded from a properties resource.
 */
package msh.app.lib;

import msh.lib.base.VersionResource;
import msh.lib.base.iface.IVersionInfo;

public class DEFS {
    public static final String RMI_SETTINGS = "RMI-MSHPME6643C94C4FA7D4ACF1226B388K";

    public static final String APP_LICENSE_ID = "LIC-MSHPM-CC4";
    public static final String APP_NAME = "MSH Postfix Milter";
    public static final IVersionInfo APP_VERSION = VersionResource.load(DEFS.class, "msh-pm-version.properties");
}
