package msh.zr.node;

import java.nio.file.Path;

import msh.zr.core.ZrPaths;

/**
 * The file system layout of an agent node. The layout designations live
 * exactly once, in ZrPaths; this class derives the concrete paths from the
 * installation directory and the database paths of the start arguments.
 */
public record NodePaths(Path installDir, Path nodeDatabase, Path milterDatabase) {

	/**
	 * Builds the layout from the installation directory and the database paths of the
	 * start arguments.
	 *
	 * @param installDir the installation directory
	 * @param nodeDatabase the node database
	 * @param milterDatabase the milter rule database
	 * @return the layout
	 */
	public static NodePaths of(String installDir, String nodeDatabase, String milterDatabase) {
		// With null database paths, ZrPaths decides their location from the installation
		// directory.
		return new NodePaths(Path.of(installDir),
				ZrPaths.nodeDatabasePath(installDir, nodeDatabase),
				ZrPaths.milterDatabasePath(installDir, milterDatabase));
	}

	public Path etcDir() {
		return installDir.resolve("etc");
	}

	public Path tokenFile() {
		// The token path comes from ZrPaths, the other etc files are resolved here directly.
		return ZrPaths.nodeTokenPath(installDir.toString());
	}

	public Path keystoreFile() {
		// Keystore and password file share a directory; a keystore without its password file stops
		// the node from starting.
		return etcDir().resolve("node.p12");
	}

	public Path keystorePasswordFile() {
		return etcDir().resolve("node.p12.password");
	}

	public Path licenseIdFile() {
		return etcDir().resolve("license.id");
	}

	public Path licenseKeyFile() {
		return etcDir().resolve("license.key");
	}

	public Path attachmentsDir() {
		return ZrPaths.attachmentsDirPath(installDir.toString());
	}

	public Path logsDir() {
		return installDir.resolve("var").resolve("log");
	}
}
