/*
 * Maps one row of domain_attributes to a JPA entity holding a name, three search-base strings, a
 * last-sync value and user and group counts, with Lombok generating the accessors and
 * constructors.
 */
package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "domain_attributes")
public class DomainAttributesEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(nullable = false)
    private String name;

    @Column(name = "base_dn", nullable = false)
    private String baseDn;

    @Column(name = "user_search_base", nullable = false)
    private String userSearchBase;

    @Column(name = "group_search_base", nullable = false)
    private String groupSearchBase;

    /**
     * This is the only nullable column in the entity, and it is stored as a string rather than a
     * timestamp type.
     */
    @Column(name = "last_synced_at")
    private String lastSyncedAt;

    @Column(name = "user_count", nullable = false)
    private int userCount;

    @Column(name = "group_count", nullable = false)
    private int groupCount;
}
