package msh.zr.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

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

import msh.zr.web.service.AppUserService;
import msh.zr.web.views.accesscontrol.AppUserItem;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The web admin started on an empty install directory, as the README starts it. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebAdminLoginTest {

	private static final Pattern CSRF = Pattern.compile("<meta name=\"_csrf\" content=\"([^\"]+)\"");

	@Value("${local.server.port}")
	private int port;

	@Autowired
	private AppUserService users;

	@DynamicPropertySource
	static void installDir(DynamicPropertyRegistry registry) throws IOException {
		Path dir = Files.createTempDirectory("zr-web-test");
		registry.add("msh.zr.install.dir", dir::toString);
	}

	@Test
	void theSeededDefaultAdminLogsInAndAWrongPasswordIsRefused() throws Exception {
		assertThat(login("admin", "admin")).isEqualTo("/");
		assertThat(login("admin", "wrong")).isEqualTo("/login?error");
	}

	@Test
	void theLastEnabledAdminCannotBeDisabledDemotedOrRemoved() {
		String adminId = users.getUsers().getFirst().getId();
		assertThatThrownBy(() -> users.updateEnabled(adminId, false)).isInstanceOf(IllegalStateException.class);
		assertThatThrownBy(() -> users.updateUser(adminId, "USER", true, null)).isInstanceOf(IllegalStateException.class);
		assertThatThrownBy(() -> users.updateUser(adminId, "ADMIN", false, null)).isInstanceOf(IllegalStateException.class);
		assertThatThrownBy(() -> users.removeUser(adminId)).isInstanceOf(IllegalStateException.class);
		assertThat(users.changeOwnPassword("admin", "wrong", "other")).isFalse();
		assertThat(users.usernameExists("admin")).isTrue();

		users.addUser(" ops ", "secret", "ADMIN", true);
		AppUserItem ops = users.getUsers().stream().filter(user -> user.getUsername().equals("ops")).findFirst().orElseThrow();
		users.updateEnabled(ops.getId(), false);
		users.removeUser(ops.getId());
		assertThat(users.getUsers()).extracting(AppUserItem::getUsername).containsExactly("admin");
	}

	/** Posts Spring Security's login form as the login page does; returns where it redirects to. */
	private String login(String username, String password) throws Exception {
		URI base = URI.create("http://127.0.0.1:" + port + "/");
		try (HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build()) {
			String page = client.send(HttpRequest.newBuilder(base.resolve("login")).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			Matcher csrf = CSRF.matcher(page);
			assertThat(csrf.find()).isTrue();
			String form = "username=" + username + "&password=" + password + "&_csrf="
					+ URLEncoder.encode(csrf.group(1), StandardCharsets.UTF_8);
			HttpResponse<String> response = client.send(HttpRequest.newBuilder(base.resolve("login"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
			assertThat(response.statusCode()).isEqualTo(302);
			URI location = base.resolve(response.headers().firstValue("Location").orElseThrow());
			return location.getRawPath() + (location.getRawQuery() == null ? "" : "?" + location.getRawQuery());
		}
	}
}
