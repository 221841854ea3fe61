package msh.zr.cli;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Source of a hidden password prompt. The JDK {@link Console} echoes nothing; when no
 * console is available (a pipe/test) the typed line is read from stdin instead, so
 * non-interactive use still works.
 */
@FunctionalInterface
public interface PasswordPrompt {

	String read(String prompt);

	/** Real prompt: hidden via {@link Console#readPassword(String, Object...)}, or a plain stdin line fallback. */
	static PasswordPrompt console(PrintStream out) {
		// The console-or-stdin choice is made once, when the prompt is created, not on each read.
		Console console = System.console();
		if (Objects.nonNull(console))
			return prompt -> {
				char[] chars = console.readPassword("%s", prompt);
				// readPassword returns null at end of input. Mapping that to "" makes the caller
				// reject it as blank.
				return Objects.nonNull(chars) ? new String(chars) : "";
			};
		// One reader serves every read, so buffered input meant for the repeat prompt is not lost.
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		return prompt -> {
			out.print(prompt);
			out.flush();
			try {
				String line = reader.readLine();
				return Objects.nonNull(line) ? line : "";
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}

}
