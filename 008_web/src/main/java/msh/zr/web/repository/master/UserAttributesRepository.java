/*
 * Lists users by email, either for all domains or for one, counts or deletes a domain's users, and
 * finds a single user by email.
 */
package msh.zr.web.repository.master;

import java.util.List;
import java.util.Optional;

import msh.zr.web.entity.master.UserAttributesEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserAttributesRepository extends JpaRepository<UserAttributesEntity, String> {
    List<UserAttributesEntity> findAllByOrderByEmailAsc();

    List<UserAttributesEntity> findAllByDomainIdOrderByEmailAsc(String domainId);

    /**
     * Matches case-insensitively and gives an empty Optional when nothing matches; with no
     * ordering, the row picked among several matches is not defined.
     */
    Optional<UserAttributesEntity> findFirstByEmailIgnoreCase(String email);

    long countByDomainId(String domainId);

    long deleteAllByDomainId(String domainId);
}
