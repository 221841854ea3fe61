package msh.zr.web.security;

import com.vaadin.flow.spring.security.AuthenticationContext;

import java.util.Collection;
import java.util.Optional;

import lombok.experimental.UtilityClass;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/** Role checks for the {@code ADMIN} role. */
@UtilityClass
public class Roles {

    public static final String ADMIN = "ADMIN";
    /**
     * Authorities carry the prefix that User.roles() adds, so checks compare against "ROLE_ADMIN",
     * not "ADMIN".
     */
    private static final String ROLE_ADMIN = "ROLE_" + ADMIN;

    /** Whether the logged-in user has the {@code ADMIN} role - for view-side checks. */
    public static boolean isAdmin(AuthenticationContext authContext) {
        // With no authenticated user this is false.
        return authContext.getAuthenticatedUser(UserDetails.class)
                .map(user -> hasAdmin(user.getAuthorities()))
                .orElse(false);
    }

    /** Whether the current request's security context belongs to an admin - for services. */
    public static boolean isAdmin() {
        // With no authentication in the current thread's context, for example on a scheduler
        // thread, this is false, so requireAdmin rejects.
        return Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication())
                .map(Authentication::getAuthorities)
                .map(Roles::hasAdmin)
                .orElse(false);
    }

    /**
     * Rejects the current request unless it comes from an admin. Server-side backstop for the
     * view-level checks.
     */
    public static void requireAdmin(String action) {
        if (!isAdmin()) {
            // The action completes the sentence: "delete users" gives "Only an administrator can
            // delete users".
            throw new AccessDeniedException("Only an administrator can " + action);
        }
    }

    private static boolean hasAdmin(Collection<? extends GrantedAuthority> authorities) {
        return authorities.stream().map(GrantedAuthority::getAuthority).anyMatch(ROLE_ADMIN::equals);
    }
}
