package msh.zr.cli;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.Callable;

import lombok.Setter;

import msh.zr.store.SqliteAppUsersRepository;
import msh.zr.store.ZrDataSourceFactory;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import picocli.CommandLine;

/**
 * Set a new password for a Zimbra Rules web login user. Edits the Access Control
 * accounts ({@code msh-zr-web.db}) directly: the password is bcrypt-hashed here with
 * {@link BCryptPasswordEncoder}. Only the password is prompted (hidden).
 */
@CommandLine.Command(name = "change-password", description = "Set a new password for a web login user.", mixinStandardHelpOptions = true)
public class ChangePasswordCommand implements Callable<Integer> {

	@CommandLine.Parameters(index = "0", paramLabel = "<username>", description = "Login name, e.g. admin")
	private String username;

	@CommandLine.ParentCommand
	private Entry parent;

	@CommandLine.Spec
	private picocli.CommandLine.Model.CommandSpec spec;

	@Setter // optional; when null the console prompt is used
	private PasswordPrompt passwordPrompt;

	@Override
	public Integer call() throws Exception {
		PrintWriter out = spec.commandLine().getOut();
		PrintWriter err = spec.commandLine().getErr();

		Path dbPath = parent.getWebDbPath();
		// A null path means the hidden --msh.zr.web.db.path option was not passed, which is a
		// usage error (2).
		if (Objects.isNull(dbPath)) {
			err.println("change-password: database path missing (run through the mshctl wrapper).");
			return Entry.EXIT_USAGE;
		}
		if (!Files.isRegularFile(dbPath)) {
			err.println("change-password: database not found: " + dbPath);
			return Entry.EXIT_ERROR;
		}
		SqliteAppUsersRepository repository = new SqliteAppUsersRepository(ZrDataSourceFactory.create(dbPath));
		// The user is checked before prompting, so an unknown name fails without asking for a
		// password.
		if (!repository.exists(username)) {
			err.println("change-password: user '%s' does not exist.".formatted(username));
			return Entry.EXIT_ERROR;
		}
		// An injected prompt lets callers supply passwords without a console. The default prompt
		// writes to System.out, not to the command's own writer.
		PasswordPrompt prompt = Objects.isNull(passwordPrompt) ? PasswordPrompt.console(System.out) : passwordPrompt;
		String password = prompt.read("New password for '%s': ".formatted(username));
		// isBlank also rejects whitespace-only input. The check runs before the second prompt, so
		// nothing is repeated for an empty entry.
		if (password.isBlank()) {
			err.println("change-password: password must not be empty.");
			return Entry.EXIT_ERROR;
		}
		String repeated = prompt.read("Repeat new password: ");
		// A repeated value of "" (end of input) never matches a non-blank password.
		if (!password.equals(repeated)) {
			err.println("change-password: passwords do not match.");
			return Entry.EXIT_ERROR;
		}
		// Only the resulting hash is persisted, the password itself is never logged.
		String hash = new BCryptPasswordEncoder().encode(password);
		if (!repository.updatePasswordHash(username, hash)) { // the user may have been removed meanwhile
			err.println("change-password: user '%s' does not exist.".formatted(username));
			return Entry.EXIT_ERROR;
		}
		out.println("Password changed for user '%s'.".formatted(username));
		return Entry.EXIT_OK;
	}

}
