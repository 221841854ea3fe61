package msh.app.lib.userattributes.repository;

import java.util.Collection;

import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.GroupAttributesList;

/**
 * Stored directory groups, by id.
 */
public interface GroupAttributesRepository {

    /** Deletes every group. */
    void clear();

    void delete(String id);

    void deleteAll(Collection<String> ids);

    /** Stores the group, replacing a stored one with the same id. */
    void save(GroupAttributes groupAttributes);

    void saveAll(Collection<GroupAttributes> groups);

    GroupAttributesList findAll();
}
