package msh.zr.web.security;

import com.vaadin.flow.spring.security.VaadinSecurityConfigurer;

import msh.zr.web.service.AppUserService;
import msh.zr.web.views.LoginView;

import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer.AuthorizedUrl;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Spring Security for the Vaadin web UI: form login is delegated to the custom {@link LoginView} and
 * passwords are hashed with BCrypt. Also seeds the default admin account on startup.
 */
@Configuration
@EnableWebSecurity
class SecurityConfig {

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // Login goes to LoginView; Vaadin's configurer supplies the rest of the request access
        // rules. Any other path needs a login and then reaches Vaadin, which shows its not-found
        // view instead of an empty 403.
        http.with(VaadinSecurityConfigurer.vaadin(), configurer ->
                configurer.loginView(LoginView.class).anyRequest(AuthorizedUrl::authenticated));
        return http.build();
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        // Stored password hashes must be BCrypt, because DbUserDetailsService hands the stored
        // hash to this encoder unchanged for matching.
        return new BCryptPasswordEncoder();
    }

    /** Ensures the default admin account exists on startup. */
    @Bean
    ApplicationRunner seedDefaultAdmin(AppUserService appUserService) {
        // Runs on every startup after the context refreshes, so ensureDefaultAdmin must cope with
        // the admin already existing.
        return args -> appUserService.ensureDefaultAdmin();
    }
}
