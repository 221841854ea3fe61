/*
 * Starts the full web admin on a random port over an empty temp install directory and drives it
 * two ways: over real HTTP through the login form, and directly through AppUserService,
 * DbUserDetailsService and Vaadin's AccessAnnotationChecker. The login helper fetches the login
 * page, scrapes the CSRF token from its meta tag, posts the form in the same cookie session, and
 * returns the redirect target, where "/" means success and "/login?error" means failure. All tests
 * share one context, so users added by one test can still exist in another unless that test
 * removes them.
 */
package msh.zr.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.vaadin.flow.server.auth.AccessAnnotationChecker;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import msh.zr.web.security.DbUserDetailsService;
import msh.zr.web.service.AppUserService;
import msh.zr.web.views.DashboardView;
import msh.zr.web.views.accesscontrol.AccessControlView;
import msh.zr.web.views.accesscontrol.AppUserItem;
import msh.zr.web.views.serverconfig.ServerConfigView;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The web admin started on an empty install directory, as the README starts it. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebAdminLoginTest {

	/**
	 * Captures the token value from the login page's _csrf meta tag, and only matches when the
	 * name attribute comes before content.
	 */
	private static final Pattern CSRF = Pattern.compile("<meta name=\"_csrf\" content=\"([^\"]+)\"");

	/**
	 * The port picked at startup because of RANDOM_PORT.
	 */
	@Value("${local.server.port}")
	private int port;

	@Autowired
	private AppUserService users;
	@Autowired
	private DbUserDetailsService userDetails;
	@Autowired
	private AccessAnnotationChecker routeAccess;

	@DynamicPropertySource
	static void installDir(DynamicPropertyRegistry registry) throws IOException {
		Path dir = Files.createTempDirectory("zr-web-test");
		registry.add("msh.zr.install.dir", dir::toString);
	}

	@Test
	void theSeededDefaultAdminLogsInAndAWrongPasswordIsRefused() throws Exception {
		// The empty install directory gets a seeded admin account that logs in with admin/admin.
		assertThat(login("admin", "admin")).isEqualTo("/");
		assertThat(login("admin", "wrong")).isEqualTo("/login?error");
		try (HttpClient client = HttpClient.newHttpClient()) {
			// A request with no session to an unknown path comes back as a redirect to the login
			// page; HttpClient does not follow redirects by default, so the Location header can be
			// read.
			HttpResponse<Void> unknown = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/no-such-page"))
					.build(), HttpResponse.BodyHandlers.discarding());
			assertThat(unknown.headers().firstValue("Location")).hasValueSatisfying(location -> assertThat(location).endsWith("/login"));
		}
	}

	@Test
	void theLastEnabledAdminCannotBeDisabledDemotedOrRemoved() {
		// getFirst relies on the seeded admin being listed first and being the only enabled admin
		// at this point.
		String adminId = users.getUsers().getFirst().getId();
		// Each of these four calls would leave no enabled admin: disabling, demoting to USER,
		// saving as disabled, or deleting.
		assertThatThrownBy(() -> users.updateEnabled(adminId, false)).isInstanceOf(IllegalStateException.class);
		assertThatThrownBy(() -> users.updateUser(adminId, "USER", true, null)).isInstanceOf(IllegalStateException.class);
		assertThatThrownBy(() -> users.updateUser(adminId, "ADMIN", false, null)).isInstanceOf(IllegalStateException.class);
		assertThatThrownBy(() -> users.removeUser(adminId)).isInstanceOf(IllegalStateException.class);
		assertThat(users.changeOwnPassword("admin", "wrong", "other")).isFalse();
		assertThat(users.usernameExists("admin")).isTrue();

		// The username is given with surrounding spaces and is found as "ops" on the next line, so
		// it is stored trimmed.
		users.addUser(" ops ", "secret", "ADMIN", true);
		AppUserItem ops = users.getUsers().stream().filter(user -> user.getUsername().equals("ops")).findFirst().orElseThrow();
		// With ops as a second admin, disabling and removing ops is allowed because the seeded
		// admin remains.
		users.updateEnabled(ops.getId(), false);
		users.removeUser(ops.getId());
		assertThat(users.getUsers()).extracting(AppUserItem::getUsername).contains("admin").doesNotContain("ops");
	}

	@Test
	void aUserChangesOwnPasswordAndLogsInWithTheNewOne() throws Exception {
		users.addUser("pat", "old", "USER", true);
		assertThat(users.changeOwnPassword("pat", "wrong", "new")).isFalse();
		assertThat(users.changeOwnPassword("pat", "old", "new")).isTrue();
		// The old password stops working at once over the real login form.
		assertThat(login("pat", "old")).isEqualTo("/login?error");
		assertThat(login("pat", "new")).isEqualTo("/");
		// An unknown username throws, where a wrong password only returns false.
		assertThatThrownBy(() -> users.changeOwnPassword("nobody", "x", "y")).isInstanceOf(IllegalStateException.class);
	}

	@Test
	void anEditedUserGetsTheScreensOfItsRoleAndADisabledOneCannotLogIn() throws Exception {
		users.addUser("viewer", "v1", "USER", true);
		String viewerId = users.getUsers().stream().filter(user -> user.getUsername().equals("viewer")).findFirst().orElseThrow().getId();
		// A USER role reaches the dashboard but not the server config or access control screens.
		assertThat(canOpen("viewer", DashboardView.class)).isTrue();
		assertThat(canOpen("viewer", ServerConfigView.class)).isFalse();
		assertThat(canOpen("viewer", AccessControlView.class)).isFalse();

		// The role change is seen on the next access check because canOpen loads the stored user
		// fresh.
		users.updateUser(viewerId, "ADMIN", true, "v2");
		assertThat(canOpen("viewer", ServerConfigView.class)).isTrue();
		assertThat(login("viewer", "v2")).isEqualTo("/");
		users.updateUser(viewerId, "ADMIN", false, null);
		// Disabling makes login fail even with the correct password.
		assertThat(login("viewer", "v2")).isEqualTo("/login?error");
		users.removeUser(viewerId);
		assertThat(users.usernameExists("viewer")).isFalse();
	}

	/** Whether the route access that the view declares lets this stored user in. */
	private boolean canOpen(String username, Class<?> view) {
		// Loading the user on every call means role and enabled changes saved just before are
		// seen.
		UserDetails user = userDetails.loadUserByUsername(username);
		var principal = UsernamePasswordAuthenticationToken.authenticated(user, null, user.getAuthorities());
		// The role check follows Spring's convention that a role matches the authority with a
		// ROLE_ prefix, e.g. role ADMIN matches authority ROLE_ADMIN.
		return routeAccess.hasAccess(view, principal, role -> user.getAuthorities().stream()
				.anyMatch(authority -> authority.getAuthority().equals("ROLE_" + role)));
	}

	/** Posts Spring Security's login form as the login page does; returns where it redirects to. */
	private String login(String username, String password) throws Exception {
		URI base = URI.create("http://127.0.0.1:" + port + "/");
		// A new cookie manager per call keeps each login in its own session, so the CSRF token
		// scraped from the GET is valid for the POST and one login does not carry over into the
		// next.
		try (HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build()) {
			String page = client.send(HttpRequest.newBuilder(base.resolve("login")).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			Matcher csrf = CSRF.matcher(page);
			assertThat(csrf.find()).isTrue();
			// Username and password go in unencoded, so they must not contain &, = or other
			// reserved characters; only the token is URL-encoded.
			String form = "username=" + username + "&password=" + password + "&_csrf="
					+ URLEncoder.encode(csrf.group(1), StandardCharsets.UTF_8);
			HttpResponse<String> response = client.send(HttpRequest.newBuilder(base.resolve("login"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
			// Spring Security answers both a good and a bad login with a 302 redirect.
			assertThat(response.statusCode()).isEqualTo(302);
			URI location = base.resolve(response.headers().firstValue("Location").orElseThrow());
			return location.getRawPath() + (location.getRawQuery() == null ? "" : "?" + location.getRawQuery());
		}
	}
}
