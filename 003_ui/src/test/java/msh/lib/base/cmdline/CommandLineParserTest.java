/*
 * Checks CommandLineParser on allowed pairs and on the three ways a command line is rejected.
 */
package msh.lib.base.cmdline;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

import msh.lib.base.exceptions.MshException;

class CommandLineParserTest {

	private static final String[] ALLOWED = {"milter-port", "pool-size"};

	@Test
	void readsAllowedOptions() throws MshException {
		CommandLineArgs args = new CommandLineParser(new String[]{"-milter-port", "7080", "-pool-size", "5"}, ALLOWED)
				.proceed();

		// hasSize(2) shows the values were never read as option names, since the parser steps two
		// arguments at a time.
		assertThat(args).containsEntry("milter-port", "7080").containsEntry("pool-size", "5").hasSize(2);
	}

	@Test
	void refusesUnknownNamesMissingValuesAndBareWords() {
		// queue-size is not in ALLOWED, so the unknown-option message quotes the argument with its
		// dash.
		assertThatThrownBy(() -> new CommandLineParser(new String[]{"-queue-size", "3"}, ALLOWED).proceed())
				.isInstanceOf(MshException.class).hasMessageContaining("-queue-size");
		// The name is allowed, but no value follows it.
		assertThatThrownBy(() -> new CommandLineParser(new String[]{"-milter-port"}, ALLOWED).proceed())
				.isInstanceOf(MshException.class).hasMessageContaining("Missing value");
		// A value with no option before it fails the leading-dash check first.
		assertThatThrownBy(() -> new CommandLineParser(new String[]{"7080"}, ALLOWED).proceed())
				.isInstanceOf(MshException.class).hasMessageContaining("7080");
	}
}
