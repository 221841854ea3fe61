package msh.zr.web.service;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.zr.web.demo.DemoMode;
import msh.zr.web.entity.web.AppUserEntity;
import msh.zr.web.repository.web.AppUserRepository;
import msh.zr.web.security.Roles;
import msh.zr.web.views.accesscontrol.AppUserItem;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The login users of the web admin (web database, table app_users). Passwords are stored as BCrypt
 * hashes and roles bare ("ADMIN" or "USER"). At least one enabled administrator always remains:
 * a change that would leave none is refused with an IllegalStateException.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AppUserService {

    private static final String LAST_ADMIN = "At least one enabled administrator must remain.";

    private final AppUserRepository repository;
    private final PasswordEncoder passwordEncoder;

    /** Creates the default administrator (the demo credentials) when no user exists yet. */
    @Transactional(transactionManager = "webTransactionManager")
    public void ensureDefaultAdmin() {
        if (repository.count() > 0) {
            return;
        }
        addUser(DemoMode.LOGIN_USERNAME, DemoMode.LOGIN_PASSWORD, Roles.ADMIN, true);
        log.info("No web admin user existed; created \"{}\" with the default password", DemoMode.LOGIN_USERNAME);
    }

    @Transactional(transactionManager = "webTransactionManager", readOnly = true)
    public List<AppUserItem> getUsers() {
        return repository.findAllByOrderByUsernameAsc().stream()
                .map(e -> new AppUserItem(e.getId(), e.getUsername(), e.getRole(), e.isEnabled()))
                .toList();
    }

    @Transactional(transactionManager = "webTransactionManager", readOnly = true)
    public boolean usernameExists(String username) {
        return repository.existsByUsername(username);
    }

    @Transactional(transactionManager = "webTransactionManager")
    public void addUser(String username, String password, String role, boolean enabled) {
        // The view checks the trimmed name for duplicates, so the trimmed name is stored.
        repository.save(new AppUserEntity(UUID.randomUUID().toString(), username.trim(),
                passwordEncoder.encode(password), role, enabled));
    }

    /** Changes role and enabled flag; a null password keeps the current one. */
    @Transactional(transactionManager = "webTransactionManager")
    public void updateUser(String id, String role, boolean enabled, String newPasswordOrNull) {
        AppUserEntity user = find(id);
        if (!(Roles.ADMIN.equals(role) && enabled)) {
            requireOtherAdmin(user);
        }
        user.setRole(role);
        user.setEnabled(enabled);
        if (Objects.nonNull(newPasswordOrNull)) {
            user.setPasswordHash(passwordEncoder.encode(newPasswordOrNull));
        }
        repository.save(user);
    }

    @Transactional(transactionManager = "webTransactionManager")
    public void updateEnabled(String id, boolean enabled) {
        AppUserEntity user = find(id);
        if (!enabled) {
            requireOtherAdmin(user);
        }
        user.setEnabled(enabled);
        repository.save(user);
    }

    @Transactional(transactionManager = "webTransactionManager")
    public void removeUser(String id) {
        AppUserEntity user = find(id);
        requireOtherAdmin(user);
        repository.delete(user);
    }

    /**
     * Returns false when the current password is wrong. The public demo account keeps its
     * password while demo mode is on.
     */
    @Transactional(transactionManager = "webTransactionManager")
    public boolean changeOwnPassword(String username, String currentPassword, String newPassword) {
        if (DemoMode.enabled() && DemoMode.LOGIN_USERNAME.equalsIgnoreCase(username)) {
            throw new IllegalStateException("The password of the demo account cannot be changed.");
        }
        AppUserEntity user = repository.findByUsername(username)
                .orElseThrow(() -> new IllegalStateException("User not found: " + username));
        if (!passwordEncoder.matches(currentPassword, user.getPasswordHash())) {
            return false;
        }
        user.setPasswordHash(passwordEncoder.encode(newPassword));
        repository.save(user);
        return true;
    }

    private AppUserEntity find(String id) {
        return repository.findById(id).orElseThrow(() -> new IllegalStateException("User not found."));
    }

    /** Refuses when the user is an enabled administrator and no other enabled administrator exists. */
    private void requireOtherAdmin(AppUserEntity user) {
        if (Roles.ADMIN.equals(user.getRole()) && user.isEnabled()
                && repository.countByRoleAndEnabledTrueAndIdNot(Roles.ADMIN, user.getId()) == 0) {
            throw new IllegalStateException(LAST_ADMIN);
        }
    }
}
