/*
 * Checks that MultiCommands runs the command registered for a type the argument implements,
 * returns that command's result, and throws MshException when no registered type covers the
 * argument.
 */
package msh.lib.base.dispatcher;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

import msh.lib.base.exceptions.MshException;

class MultiCommandsTest {

	interface Desc {}

	interface SizeDesc extends Desc {}

	static class SizeDescImpl implements SizeDesc {}

	static class OtherDesc implements Desc {}

	@Test
	void dispatchesByTheNearestRegisteredType() throws Exception {
		MultiCommands<Desc> commands = new MultiCommands<>();
		commands.add(SizeDesc.class, cmd -> true);
		commands.add(OtherDesc.class, cmd -> false);

		assertThat(commands.invokeWithReturn(new SizeDescImpl())).isTrue();
		assertThat(commands.invokeWithReturn(new OtherDesc())).isFalse();
		// An anonymous Desc implements neither SizeDesc nor OtherDesc, so no registered command
		// applies.
		assertThatThrownBy(() -> commands.invokeWithReturn(new Desc() {})).isInstanceOf(MshException.class);
	}
}
