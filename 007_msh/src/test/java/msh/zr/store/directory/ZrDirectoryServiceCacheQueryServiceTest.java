/*
 * Writes one domain, one user and one group into a migrated master database with plain SQL. It
 * then reads them back through ZrDirectoryServiceCacheQueryService, checking how the joined
 * strings stored in the columns come back as lists.
 */
package msh.zr.store.directory;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.GroupAttributes;
import msh.zr.store.TestDatabases;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The synced directory of a node database, as the milter's conditions query it. */
class ZrDirectoryServiceCacheQueryServiceTest {

    @TempDir
    Path dir;

    @Test
    void readsUsersGroupsAndDomains() throws SQLException {
        // The node's synced directory lives in the master schema, so the master migrations create
        // these tables.
        DataSource node = TestDatabases.master(dir.resolve("node.db"));
        // The user's aliases are stored joined with ';' and the group's member ids joined with a
        // line break. The group's aliases are stored as the empty string.
        TestDatabases.execute(node,
                "INSERT INTO domain_attributes (id, name, base_dn, user_search_base, group_search_base, user_count,"
                        + " group_count) VALUES ('d1', 'example.com', 'dc=example', '', '', 1, 1)",
                "INSERT INTO user_attributes (id, domain_id, email, first_name, city, aliases, photo)"
                        + " VALUES ('u1', 'd1', 'ann@example.com', 'Ann', 'Oslo', 'a@example.com;anna@example.com', '')",
                "INSERT INTO group_attributes (id, domain_id, email, name, member_ids, aliases)"
                        + " VALUES ('g1', 'd1', 'team@example.com', 'Team', 'u1\nu2', '')");
        var service = new ZrDirectoryServiceCacheQueryService(node);

        assertThat(service.countUsers()).isEqualTo(1);
        var user = service.getUsersAttributesList().getFirst();
        assertThat(user.email()).isEqualTo("ann@example.com");
        assertThat(user.city()).isEqualTo("Oslo");
        // The ';'-joined string splits into two aliases, kept in their stored order.
        assertThat(user.aliases()).containsExactly("a@example.com", "anna@example.com");
        // "u1\nu2" becomes [u1, u2], and the empty aliases string becomes an empty list rather
        // than a list holding "".
        assertThat(service.getGroupAttributesList()).containsExactly(
                new GroupAttributes("g1", "team@example.com", "Team", List.of("u1", "u2"), List.of()));
        // A domain comes back as only its id and name; the search bases and counts are not part of
        // DomainAttributes.
        assertThat(service.getDomainAttributesList()).containsExactly(new DomainAttributes("d1", "example.com"));
    }
}
