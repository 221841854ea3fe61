/*
 * Boots the Spring context against a fresh temp install directory and checks two refusals:
 * recipient parsing for the compose form's sender and address fields, and how the history service
 * reports a node that does not answer. The property source runs before the context starts, so the
 * install directory and sync intervals are set when the beans are built. The second test stores a
 * node row, queries the history, then deletes the row in a finally block so the row does not
 * outlive the test.
 */
package msh.zr.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Optional;

import msh.app.lib.MailAddress;
import msh.zr.web.entity.web.NodeEntity;
import msh.zr.web.node.NodeException;
import msh.zr.web.repository.web.NodeRepository;
import msh.zr.web.service.EventsHistoryService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The refusals of the rules tester's compose form and of the message history that OperationsTest leaves out.
 */
@SpringBootTest
class RulesTesterAndHistoryTest {

	@Autowired
	private EventsHistoryService history;
	@Autowired
	private NodeRepository nodes;

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) throws Exception {
		String dir = Files.createTempDirectory("zr-web-history").toString();
		registry.add("msh.zr.install.dir", () -> dir);
		// Both sync intervals are stretched to 3600 seconds, one hour, which is far longer than
		// these tests run.
		registry.add("msh.zr.nodes.sync-interval-seconds", () -> "3600");
		registry.add("msh.zr.thresholds.sync-interval-seconds", () -> "3600");
	}

	/** The checks that TestMessageComposeView makes before Send runs the rules. */
	@Test
	void aMissingSenderOrAMalformedAddressIsRefused() {
		assertThat(MailAddress.parseRecipients("")).isEmpty();
		assertThat(MailAddress.isValidRecipients("not an address")).isFalse();
		// An opening quote with no closing quote makes the whole string invalid.
		assertThat(MailAddress.isValidRecipients("\"Doe <jane@example.com>")).isFalse();
		// The semicolon inside the quoted display name is not a separator, so the string splits
		// into exactly two recipients, as the next line checks.
		assertThat(MailAddress.isValidRecipients("\"Doe; Jane\" <jane@example.com>; bob@example.com")).isTrue();
		assertThat(MailAddress.parseRecipients("\"Doe; Jane\" <jane@example.com>; bob@example.com")).hasSize(2);
	}

	@Test
	void anUnreachableServerIsReportedAndAnUnknownOneHasNoMessage() throws Exception {
		int closedPort;
		// Binding port 0 lets the OS pick a free port, and closing the socket at once leaves a
		// port number with nothing listening, so the stored node refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		nodes.save(new NodeEntity("down", "mta-down", "127.0.0.1", closedPort, "token", "", System.currentTimeMillis()));
		try {
			// An empty query and no cursor search from the start.
			EventsHistoryService.EventsPage page = history.search("", Optional.empty());

			assertThat(page.events()).isEmpty();
			assertThat(page.problems()).singleElement().asString().startsWith("mta-down did not answer");
			// the next page asks the server again from the same point
			assertThat(page.older().orElseThrow().servers()).extracting(server -> server.serverId())
					.containsExactly("down");
			// A known but unreachable node throws, while an unknown server id gives an empty
			// result rather than an error.
			assertThatThrownBy(() -> history.findDetail("down", 1)).isInstanceOf(NodeException.class);
			assertThat(history.findDetail("unknown", 1)).isEmpty();
		} finally {
			nodes.deleteById("down");
		}
	}
}
