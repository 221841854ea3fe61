/*
 * Resolves on-disk locations of the databases, license files, node token and attachments folder
 * from an install directory. The four database getters share one rule: a non-blank configured path
 * is used as given, otherwise ZrApp's default file name goes under etc. The other paths are fixed
 * under etc or var.
 */
package msh.zr.core;

import java.nio.file.Path;
import java.util.Objects;

public final class ZrPaths {

    private ZrPaths() {}

    public static Path webDatabasePath(String installDirPath, String configuredPath) {
        return databasePath(installDirPath, configuredPath, ZrApp.DEFAULT_WEB_DB_FILENAME);
    }

    public static Path masterDatabasePath(String installDirPath, String configuredPath) {
        return databasePath(installDirPath, configuredPath, ZrApp.DEFAULT_MASTER_DB_FILENAME);
    }

    public static Path milterDatabasePath(String installDirPath, String configuredPath) {
        return databasePath(installDirPath, configuredPath, ZrApp.DEFAULT_MILTER_DB_FILENAME);
    }

    public static Path nodeDatabasePath(String installDirPath, String configuredPath) {
        return databasePath(installDirPath, configuredPath, ZrApp.DEFAULT_NODE_DB_FILENAME);
    }

    private static Path databasePath(String installDirPath, String configuredPath, String defaultFileName) {
        // Null, empty or whitespace-only configured values fall back to the default; e.g. install
        // /opt/zr with configured " " for the web database gives /opt/zr/etc/msh-zr-web.db.
        if (Objects.nonNull(configuredPath) && !configuredPath.isBlank()) {
            return Path.of(configuredPath);
        }
        // On this fallback installDirPath must be non-null, since Path.of rejects null.
        return Path.of(installDirPath)
                .resolve("etc")
                .resolve(defaultFileName);
    }

    public static Path licenseIdPath(String installDirPath) {
        return Path.of(installDirPath).resolve("etc").resolve("license.id");
    }

    public static Path licenseKeyPath(String installDirPath) {
        return Path.of(installDirPath).resolve("etc").resolve("license.key");
    }

    public static Path nodeTokenPath(String installDirPath) {
        return Path.of(installDirPath).resolve("etc").resolve("node.token");
    }

    public static Path attachmentsDirPath(String installDirPath) {
        return Path.of(installDirPath).resolve("var").resolve("attachments");
    }
}
