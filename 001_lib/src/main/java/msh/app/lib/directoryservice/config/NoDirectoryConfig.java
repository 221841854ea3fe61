package msh.app.lib.directoryservice.config;

import java.io.Serial;

/**
 * No directory service is configured.
 */
public class NoDirectoryConfig implements DirectoryConfig {

	@Serial
	private static final long serialVersionUID = 3815606187424853306L;
}
