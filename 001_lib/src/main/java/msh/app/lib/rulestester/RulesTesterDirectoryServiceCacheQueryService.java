/*
 * Serves the directory lookups of the rules tester from three lists handed to the constructor,
 * with no cache or directory server behind them; each getter returns the very list object it was
 * given.
 */
package msh.app.lib.rulestester;

import lombok.AllArgsConstructor;

import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UsersAttributesList;

/**
 * The directory as the rules tester sees it: the users, groups and domains it was given.
 */
@AllArgsConstructor
public class RulesTesterDirectoryServiceCacheQueryService implements DirectoryServiceCacheQueryService {

	/**
	 * Held as given, with no copy and no null check, so a null list makes countUsers throw.
	 */
	private final UsersAttributesList usersAttributesList;

	private final GroupAttributesList groupAttributesList;

	private final DomainAttributesList domainAttributesList;

	@Override
	public UsersAttributesList getUsersAttributesList() {
		return usersAttributesList;
	}

	@Override
	public int countUsers() {
		// Counts whatever the given list holds at the time of the call.
		return usersAttributesList.size();
	}

	@Override
	public GroupAttributesList getGroupAttributesList() {
		return groupAttributesList;
	}

	@Override
	public DomainAttributesList getDomainAttributesList() {
		return domainAttributesList;
	}
}
