package msh.zr.web.node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.ZrApp;
import msh.zr.core.ZrPaths;
import msh.zr.core.node.SettingsVersion;
import msh.zr.store.SettingsVersionStore;
import msh.zr.store.backup.BackupDatabases;
import msh.zr.store.backup.BackupExporter;
import msh.zr.store.backup.BackupSection;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The standalone snapshot of the master, for pushing to another node.
 *
 * <p>The master keeps the snapshot of its current settings, and rebuilds it only when the settings
 * version changes.
 *
 * <p>The snapshot does not include the web tables.
 */
@Slf4j
@Component
public class MasterSnapshot {

	/**
	 * The current snapshot of the master.
	 *
	 * @param version the settings version the file was built for
	 * @param file    the temporary file in the store backup format
	 */
	public record Snapshot(SettingsVersion version, Path file) {}

	/**
	 * Every section except those of the web database. This set is computed once when the class
	 * loads.
	 */
	private static final EnumSet<BackupSection> SECTIONS = Arrays.stream(BackupSection.values())
			.filter(section -> !section.isWebDatabase())
			.collect(Collectors.toCollection(() -> EnumSet.noneOf(BackupSection.class)));

	private final DataSource masterDataSource;
	private final BackupExporter exporter;

	/** The current snapshot. It stays valid until the settings version of the master changes. */
	private Optional<Snapshot> current = Optional.empty();

	public MasterSnapshot(@Qualifier("masterDataSource") DataSource masterDataSource,
			@Value("${msh.zr.install.dir:.}") String installDir)
	{
		this.masterDataSource = masterDataSource;
		this.exporter = new BackupExporter(BackupDatabases.masterOnly(masterDataSource),
				ZrPaths.attachmentsDirPath(installDir));
	}

	/** @return the current settings version of the master */
	public SettingsVersion masterVersion() throws SQLException {
		return SettingsVersionStore.read(masterDataSource);
	}

	/**
	 * The snapshot of the current master, built now if the settings version has changed or the file is
	 * gone.
	 */
	public synchronized Snapshot snapshot() throws SQLException, IOException {
		// Synchronized with discard, so building, replacing and deleting the file never
		// interleave.
		SettingsVersion version = masterVersion();
		// The cached snapshot is reused only if its version matches and its file still exists. A
		// temp file removed from outside forces a rebuild.
		if (current.filter(snapshot -> snapshot.version().equals(version))
				.filter(snapshot -> Files.isRegularFile(snapshot.file()))
				.isPresent())
		{
			return current.get();
		}

		// createTempFile adds a unique part to the name, so two builds at the same version never
		// share a file.
		Path file = Files.createTempFile("msh-zr-master-" + version.version() + "-", ".zip");
		try (OutputStream output = Files.newOutputStream(file)) {
			exporter.export(SECTIONS, ZrApp.version().toString(3), hostName(), output);
		} catch (IOException | SQLException | RuntimeException ex) {
			Files.deleteIfExists(file);
			throw ex;
		}

		/* Only after a successful export delete the old file. */
		current.map(Snapshot::file).ifPresent(MasterSnapshot::delete);
		current = Optional.of(new Snapshot(version, file));
		log.info("Snapshot of the master at version {} built ({} bytes)", version.toHeader(),
				Files.size(file));
		return current.get();
	}

	/** Discards the snapshot and deletes its file. */
	public synchronized void discard() {
		current.map(Snapshot::file).ifPresent(MasterSnapshot::delete);
		current = Optional.empty();
	}

	private static void delete(Path file) {
		try {
			Files.deleteIfExists(file);
		} catch (IOException ex) {
			// A failed delete is only logged. The old file stays on disk, but the new snapshot is
			// still used.
			log.warn("Cannot delete the old snapshot {}: {}", file, ex.getMessage());
		}
	}

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			// The fallback name keeps an unresolvable host name from stopping the export.
			return "localhost";
		}
	}
}
