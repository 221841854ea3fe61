package msh.zr.web.node;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.ZrPaths;
import msh.zr.web.entity.web.AppFlagEntity;
import msh.zr.web.entity.web.NodeEntity;
import msh.zr.web.repository.web.AppFlagRepository;
import msh.zr.web.repository.web.NodeRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Registers the msh-zr-node that runs on the same host as the web admin.
 *
 * <p>The local node is added to the node list without any manual setup. Its token is read from the
 * install directory, so the web admin finds out the token by itself.
 */
@Slf4j
@Component
public class LocalServerRegistration {

	static final String FLAG = "local-server-registered";

	static final String NAME = "This server";
	static final String HOST = "127.0.0.1";

	private final NodeRepository nodes;
	private final AppFlagRepository flags;
	private final String installDir;
	private final int port;
	private final Clock clock;

	@Autowired
	public LocalServerRegistration(NodeRepository nodes, AppFlagRepository flags,
			@Value("${msh.zr.install.dir:.}") String installDir,
			@Value("${msh.zr.nodes.local-port:7082}") int port)
	{
		this(nodes, flags, installDir, port, Clock.systemUTC());
	}

	LocalServerRegistration(NodeRepository nodes, AppFlagRepository flags, String installDir, int port,
			Clock clock)
	{
		this.nodes = nodes;
		this.flags = flags;
		this.installDir = installDir;
		this.port = port;
		this.clock = clock;
	}

	/** Adds the local node to the node list, but only the first time. */
	public void registerIfNeeded() {
		// The flag makes this a one-time step: once it is set, the local node is never added
		// again, even if it is later removed from the list.
		if (flags.existsById(FLAG)) {
			return;
		}

		/* Nodes are already configured, so the local one is not added. */
		if (nodes.count() > 0) {
			// The flag is set here too, so the local node is not added later even if every
			// configured node is removed.
			markDone();
			return;
		}

		// Without a readable, nonempty token nothing is saved and the flag stays unset, so a later
		// call tries again.
		token().ifPresent(token -> {
			nodes.save(new NodeEntity(UUID.randomUUID().toString(), NAME, HOST, port, token, "",
					clock.millis()));
			// The flag is set only after the save, so a failed save leaves registration to be
			// retried.
			markDone();
			log.info("The msh-zr-node of this host was added as \"{}\" ({}:{})", NAME, HOST, port);
		});
	}

	/** The local node can be added only if its token is readable from the install directory. */
	private Optional<String> token() {
		Path file = ZrPaths.nodeTokenPath(installDir);
		// A missing or unreadable file is not logged as an error. Registration simply waits until
		// the file can be read.
		if (!Files.isReadable(file)) {
			return Optional.empty();
		}
		try {
			// Trimming drops a trailing newline from the file. A file holding only whitespace
			// counts as having no token.
			return Optional.of(Files.readString(file).trim()).filter(token -> !token.isEmpty());
		} catch (IOException ex) {
			log.warn("Could not read {}: {}", file, ex.getMessage());
			return Optional.empty();
		}
	}

	private void markDone() {
		flags.save(new AppFlagEntity(FLAG));
	}
}
