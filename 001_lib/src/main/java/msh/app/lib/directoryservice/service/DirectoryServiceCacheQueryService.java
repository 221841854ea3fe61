package msh.app.lib.directoryservice.service;

import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UsersAttributesList;

/**
 * Read access to the users, groups and domains synced from the directory.
 */
public interface DirectoryServiceCacheQueryService {
	UsersAttributesList getUsersAttributesList();

	int countUsers();

	GroupAttributesList getGroupAttributesList();

	DomainAttributesList getDomainAttributesList();
}
