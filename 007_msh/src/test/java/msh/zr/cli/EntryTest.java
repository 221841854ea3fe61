/*
 * Runs mshctl in-process through Entry.run, with System.in replaced by the typed lines and stdout
 * and stderr caught in buffers. Before each test a fresh web database is migrated in a new temp
 * dir and given one ADMIN user, 'admin', whose hash is the plain text 'old', so a test can tell
 * whether the password changed. run() returns the exit code, hash() reads the stored hash back,
 * and after each test the real stdin is put back.
 */
package msh.zr.cli;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import msh.zr.store.ZrDataSourceFactory;
import msh.zr.store.ZrMigrations;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * mshctl as the program runs it: {@link Entry#run} over a migrated web database, the passwords typed on stdin.
 */
class EntryTest {

	@TempDir
	Path dir;

	private Path db;
	private DataSource dataSource;
	/**
	 * Taken when the test instance is made, before any run() swaps System.in, and restored after
	 * each test.
	 */
	private final InputStream stdin = System.in;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@BeforeEach
	void webDatabase() throws SQLException {
		db = dir.resolve("msh-zr-web.db");
		ZrMigrations.migrateWeb(ZrDataSourceFactory.createForMigrations(db));
		dataSource = ZrDataSourceFactory.create(db);
		try (Connection connection = dataSource.getConnection();
			PreparedStatement insert = connection.prepareStatement(
					"INSERT INTO app_users (id, username, password_hash, role, enabled) VALUES ('1', 'admin', 'old', 'ADMIN', 1)")) {
			insert.executeUpdate();
		}
	}

	@AfterEach
	void restoreStdin() {
		System.setIn(stdin);
	}

	/**
	 * Both buffers are reset, so each assertion sees only the output of this one call; the stdin
	 * text holds one password per line.
	 */
	private int run(String stdinText, String... args) {
		out.reset();
		err.reset();
		System.setIn(new ByteArrayInputStream(stdinText.getBytes(StandardCharsets.UTF_8)));
		return Entry.run(args, new PrintStream(out, true, StandardCharsets.UTF_8),
				new PrintStream(err, true, StandardCharsets.UTF_8));
	}

	/**
	 * Reads the first row only; the table holds the single admin user.
	 */
	private String hash() throws SQLException {
		try (Connection connection = dataSource.getConnection();
			ResultSet rs = connection.createStatement().executeQuery("SELECT password_hash FROM app_users")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void helpListsTheCommands() {
		assertThat(run("", "--help")).isZero();
		assertThat(out.toString(StandardCharsets.UTF_8)).contains("Usage: mshctl", "change-password");
	}

	@Test
	void versionNamesAppVersionAndBuild() {
		assertThat(run("", "--version")).isZero();
		// One line: three-part version, then build details in parentheses.
		assertThat(out.toString(StandardCharsets.UTF_8)).matches("MSH Zimbra Rules \\d+\\.\\d+\\.\\d+ \\(build .+, .+\\)\\R");
	}

	@Test
	void helpBeforeACommandShowsThatCommandsHelp() {
		assertThat(run("", "--help", "change-password")).isZero();
		assertThat(out.toString(StandardCharsets.UTF_8)).contains("Usage: mshctl change-password", "<username>");
	}

	@Test
	void changePasswordStoresTheBcryptHash() throws SQLException {
		// The password is typed twice, as entry and confirmation.
		assertThat(run("s3cret\ns3cret\n", "--msh.zr.web.db.path=" + db, "change-password", "admin")).isZero();

		assertThat(out.toString(StandardCharsets.UTF_8)).contains("Password changed for user 'admin'.");
		assertThat(new BCryptPasswordEncoder().matches("s3cret", hash())).isTrue();
	}

	@Test
	void changePasswordRefusals() throws SQLException {
		// Without the database path option the exit code is 2; the other refusals below end with
		// 1.
		assertThat(run("", "change-password", "admin")).isEqualTo(2);
		assertThat(err.toString(StandardCharsets.UTF_8)).contains("database path missing");

		assertThat(run("", "--msh.zr.web.db.path=" + dir.resolve("none.db"), "change-password", "admin")).isEqualTo(1);
		assertThat(err.toString(StandardCharsets.UTF_8)).contains("database not found");

		String path = "--msh.zr.web.db.path=" + db;
		assertThat(run("s3cret\ns3cret\n", path, "change-password", "nobody")).isEqualTo(1);
		assertThat(err.toString(StandardCharsets.UTF_8)).contains("user 'nobody' does not exist");

		// A password of spaces only counts as empty.
		assertThat(run("  \n", path, "change-password", "admin")).isEqualTo(1);
		assertThat(err.toString(StandardCharsets.UTF_8)).contains("password must not be empty");

		assertThat(run("s3cret\nother\n", path, "change-password", "admin")).isEqualTo(1);
		assertThat(err.toString(StandardCharsets.UTF_8)).contains("passwords do not match");
		// None of the refusals above touched the stored hash.
		assertThat(hash()).isEqualTo("old");
	}

}
