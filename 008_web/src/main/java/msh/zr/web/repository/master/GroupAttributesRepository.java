/*
 * Lists group rows by email, either for all domains or for one, and counts or bulk-removes a
 * domain's groups.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.GroupAttributesEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GroupAttributesRepository extends JpaRepository<GroupAttributesEntity, String> {
    List<GroupAttributesEntity> findAllByOrderByEmailAsc();

    List<GroupAttributesEntity> findAllByDomainIdOrderByEmailAsc(String domainId);

    long countByDomainId(String domainId);

    /**
     * Returns how many rows were removed.
     */
    long deleteAllByDomainId(String domainId);
}
