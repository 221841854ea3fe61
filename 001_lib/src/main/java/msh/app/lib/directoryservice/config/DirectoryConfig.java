package msh.app.lib.directoryservice.config;

import java.io.Serializable;

/**
 * Configuration of the directory service whose users, groups and domains the rules match against.
 */
public interface DirectoryConfig extends Serializable {
}
