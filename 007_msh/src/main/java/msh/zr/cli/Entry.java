package msh.zr.cli;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Set;

import lombok.Getter;

import picocli.CommandLine;

/**
 * Entry point of {@code mshctl}, the command-line front-end of MSH Zimbra Rules.
 *
 * <p>Two hidden options carry what the {@code mshctl} wrapper passes in:
 * {@code msh.zr.install.dir} (installation directory) and
 * {@code msh.zr.web.db.path} (the Access Control {@code msh-zr-web.db}).
 */
@CommandLine.Command(
		name = "mshctl",
		description = "MSH Zimbra Rules command-line tool.",
		mixinStandardHelpOptions = true,
		versionProvider = Entry.VersionProvider.class,
		subcommands = {
        		ChangePasswordCommand.class, // mshctl change-password
				CommandLine.HelpCommand.class // mshctl help <command>
		}
)
@Getter
public class Entry implements Runnable {

	/** Exit codes: 0 ok, 1 operational error, 2 usage error. */
	static final int EXIT_OK = 0;
	static final int EXIT_ERROR = 1;
	// 2 is also the code picocli returns on its own for invalid input.
	static final int EXIT_USAGE = 2;

	@CommandLine.Spec
	CommandLine.Model.CommandSpec spec;

	@CommandLine.Option(names = "--msh.zr.install.dir", hidden = true, description = "Installation directory")
	private Path installDir;

	@CommandLine.Option(names = "--msh.zr.web.db.path", hidden = true, description = "msh-zr-web.db file with the Access Control accounts")
	private Path webDbPath;

	public static void main(String[] args) {
		// The process exit status is whatever execute returned, one of the codes above.
		System.exit(run(args, System.out, System.err));
	}

	/** Testable entry: parses and executes; the caller decides on exiting. */
	static int run(String[] args, PrintStream out, PrintStream err) {
		// Autoflush makes each println reach the stream immediately, so output is complete before
		// System.exit.
		return commandLine(new Entry())
				.setOut(new PrintWriter(out, true))
				.setErr(new PrintWriter(err, true))
				.execute(helpForCommand(args));
	}

	/** Option tokens that request help. */
	private static final Set<String> HELP_OPTIONS = Set.of("-h", "--help");

	/**
	 * Rewrites a leading help option followed by a command ({@code --help change-password})
	 * into that command's own help ({@code change-password --help}). Bare {@code --help}
	 * or {@code -h} without a command are left untouched.
	 */
	static String[] helpForCommand(String[] args) {
		// Example: ["--help", "change-password"] becomes ["change-password", "--help"]. ["--help",
		// "-v"] and a lone ["-h"] stay unchanged.
		if (args.length >= 2 && HELP_OPTIONS.contains(args[0]) && !args[1].startsWith("-")) {
			String[] rewritten = new String[args.length];
			rewritten[0] = args[1];
			rewritten[1] = "--help";
			// Arguments after the first two keep their positions, and the array length is
			// unchanged.
			System.arraycopy(args, 2, rewritten, 2, args.length - 2);
			return rewritten;
		}
		return args;
	}

	/** Same command model for production and tests - ANSI colours off. */
	static CommandLine commandLine(Entry entry) {
		// With ANSI off, help text contains no escape codes whatever the terminal, so test output
		// is stable.
		return new CommandLine(entry).setColorScheme(CommandLine.Help.defaultColorScheme(CommandLine.Help.Ansi.OFF));
	}

	@Override
	public void run() { // bare `mshctl` behaves like `mshctl --help`
		spec.commandLine().usage(spec.commandLine().getOut());
	}

	/** Version line from {@link BuildInfo}. */
	public static class VersionProvider implements CommandLine.IVersionProvider {
		@Override
		public String[] getVersion() {
			// A new BuildInfo is built per version request, so the resource is read each time.
			return new String[] { new BuildInfo().versionLine() };
		}
	}

}
