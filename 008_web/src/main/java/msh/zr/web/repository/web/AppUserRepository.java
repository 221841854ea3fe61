package msh.zr.web.repository.web;

import java.util.List;
import java.util.Optional;

import msh.zr.web.entity.web.AppUserEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/** Data access for application login users. */
public interface AppUserRepository extends JpaRepository<AppUserEntity, String> {

    /**
     * Empty when no user matches; DbUserDetailsService turns that into a UsernameNotFoundException
     * at login.
     */
    Optional<AppUserEntity> findByUsername(String username);

    boolean existsByUsername(String username);

    List<AppUserEntity> findAllByOrderByUsernameAsc();

    /** Number of enabled users with the given role, excluding one account. */
    long countByRoleAndEnabledTrueAndIdNot(String role, String excludeId);
}
