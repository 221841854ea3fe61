package msh.zr.web.security;

import lombok.RequiredArgsConstructor;

import msh.zr.web.entity.web.AppUserEntity;
import msh.zr.web.repository.web.AppUserRepository;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads application users from the {@code web} application database for Spring Security. The role is
 * read from the user's stored role and a disabled account is rejected at authentication time.
 */
@Service
@RequiredArgsConstructor
public class DbUserDetailsService implements UserDetailsService {

    private final AppUserRepository repository;

    @Override
    @Transactional(transactionManager = "webTransactionManager", readOnly = true)
    public UserDetails loadUserByUsername(String username) {
        // Spring Security normally reports an unknown user as bad credentials, so a login does not
        // reveal which usernames exist.
        AppUserEntity user = repository.findByUsername(username)
                .orElseThrow(() -> new UsernameNotFoundException("User not found: " + username));
        // roles() adds the "ROLE_" prefix that Roles.hasAdmin relies on, so the stored role must
        // be bare, for example "ADMIN". A stored value already starting with ROLE_ makes roles()
        // throw. A disabled account is still built here and is rejected later, during
        // authentication.
        return User.withUsername(user.getUsername())
                .password(user.getPasswordHash())
                .roles(user.getRole())
                .disabled(!user.isEnabled())
                .build();
    }
}
