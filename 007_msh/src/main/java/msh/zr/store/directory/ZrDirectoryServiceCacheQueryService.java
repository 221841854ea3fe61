/*
 * Reads the synced directory tables (users, groups, domains) and builds the library's attribute
 * lists from them. Each public method passes its SQL and a row lambda to query, which opens its
 * own connection, feeds every row to the lambda, and closes everything. The lambda appends into a
 * list the method owns, so nothing is shared between calls. Alias and member columns are decoded
 * with ZrDirectoryCache, so they are split with the same separators the writer joined them with.
 */
package msh.zr.store.directory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;

/**
 * Read side of the directory cache: returns what the directory service synced. Read failures are
 * logged and yield whatever was read so far.
 */
@RequiredArgsConstructor
@Slf4j
public class ZrDirectoryServiceCacheQueryService implements DirectoryServiceCacheQueryService {

    /**
     * Each query borrows a connection from this source and closes it before returning; the service
     * keeps no open connection.
     */
    private final DataSource dataSource;

    @Override
    public UsersAttributesList getUsersAttributesList() {
        final UsersAttributesList result = new UsersAttributesList();
        query("SELECT id, email, first_name, last_name, display_name, notes, phone_number, " +
                "mobile_number, street_address, city, postal_code, country, job_title, department, " +
                "company, middle_initial, description, home_phone, pager, fax_number, office, state, " +
                "aliases, photo FROM user_attributes", rs -> result.add(toUser(rs)));
        return result;
    }

    @Override
    public int countUsers() {
        // A one-element array, because the lambda cannot assign a local variable; it stays 0 when
        // the query fails or yields no row.
        final int[] count = new int[1];
        // COUNT(*) returns exactly one row, so the reader runs once.
        query("SELECT COUNT(*) AS n FROM user_attributes", rs -> count[0] = rs.getInt("n"));
        return count[0];
    }

    @Override
    public GroupAttributesList getGroupAttributesList() {
        final GroupAttributesList result = new GroupAttributesList();
        // member_ids is split on line breaks and aliases on semicolons; a null or blank column
        // becomes an empty list, never null.
        query("SELECT id, email, name, member_ids, aliases FROM group_attributes", rs -> result
                .add(new GroupAttributes(rs.getString("id"), rs.getString("email"),
                        rs.getString("name"), ZrDirectoryCache.splitMembers(rs.getString("member_ids")),
                        ZrDirectoryCache.splitAliases(rs.getString("aliases")))));
        return result;
    }

    @Override
    public DomainAttributesList getDomainAttributesList() {
        final DomainAttributesList result = new DomainAttributesList();
        query("SELECT id, name FROM domain_attributes",
                rs -> result.add(new DomainAttributes(rs.getString("id"), rs.getString("name"))));
        return result;
    }

    /**
     * Every column read here must be in the select list of getUsersAttributesList; a missing one
     * throws SQLException, which query catches, so reading stops at that row.
     */
    private static UserAttributes toUser(final ResultSet rs) throws SQLException {
        return UserAttributes.builder()
                .id(rs.getString("id"))
                .email(rs.getString("email"))
                .firstName(rs.getString("first_name"))
                .lastName(rs.getString("last_name"))
                .displayName(rs.getString("display_name"))
                .notes(rs.getString("notes"))
                .phoneNumber(rs.getString("phone_number"))
                .mobileNumber(rs.getString("mobile_number"))
                .streetAddress(rs.getString("street_address"))
                .city(rs.getString("city"))
                .postalCode(rs.getString("postal_code"))
                .country(rs.getString("country"))
                .jobTitle(rs.getString("job_title"))
                .department(rs.getString("department"))
                .company(rs.getString("company"))
                .middleInitial(rs.getString("middle_initial"))
                .description(rs.getString("description"))
                .homePhone(rs.getString("home_phone"))
                .pager(rs.getString("pager"))
                .faxNumber(rs.getString("fax_number"))
                .office(rs.getString("office"))
                .state(rs.getString("state"))
                .aliases(ZrDirectoryCache.splitAliases(rs.getString("aliases")))
                .photo(rs.getString("photo"))
                .build();
    }

    /**
     * The resources close in reverse order even when the reader throws, and a SQLException from a
     * row ends the loop while keeping the rows already added.
     */
    private void query(final String sql, final RowReader rowReader) {
        try (final Connection connection = this.dataSource.getConnection();
             final PreparedStatement statement = connection.prepareStatement(sql);
             final ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                rowReader.read(rs);
            }
        } catch (final SQLException e) {
            log.error("Failed to read the directory cache: {}", e.getMessage(), e);
        }
    }

    /**
     * Needed because the standard functional interfaces cannot throw the checked SQLException that
     * ResultSet getters declare.
     */
    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }
}
