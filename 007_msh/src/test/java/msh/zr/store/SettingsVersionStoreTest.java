/*
 * Builds master databases with the migrations and reads their settings version through
 * SettingsVersionStore. One test shows that insert, update and delete on a settings table each
 * raise the version while the master id stays the same; the other shows that reading fails with
 * SQLException once the settings_version row is gone.
 */
package msh.zr.store;

import static msh.zr.store.TestDatabases.execute;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;
import java.sql.SQLException;

import javax.sql.DataSource;

import msh.zr.core.node.SettingsVersion;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings version of a master database made by the migrations. */
class SettingsVersionStoreTest {

	@TempDir
	Path dir;

	@Test
	void everySettingsChangeRaisesTheVersion() throws SQLException {
		DataSource master = TestDatabases.master(dir.resolve("master.db"));
		SettingsVersion initial = SettingsVersionStore.read(master);
		assertThat(initial.masterId()).isNotBlank();

		// Each of the three statements below is followed by a read, so each kind of change is
		// checked on its own.
		execute(master, "INSERT INTO server_config (id, smtp_host, smtp_port) VALUES ('default', 'mail', 25)");
		SettingsVersion inserted = SettingsVersionStore.read(master);
		execute(master, "UPDATE server_config SET smtp_port = 587");
		SettingsVersion updated = SettingsVersionStore.read(master);
		execute(master, "DELETE FROM server_config");
		SettingsVersion deleted = SettingsVersionStore.read(master);

		assertThat(inserted.version()).isGreaterThan(initial.version());
		assertThat(updated.version()).isGreaterThan(inserted.version());
		assertThat(deleted.version()).isGreaterThan(updated.version());
		assertThat(deleted.masterId()).isEqualTo(initial.masterId());
	}

	@Test
	void aMissingRowIsAnError() throws SQLException {
		DataSource master = TestDatabases.master(dir.resolve("master.db"));
		// Removes the row the version is kept in.
		execute(master, "DELETE FROM settings_version");
		assertThatThrownBy(() -> SettingsVersionStore.read(master)).isInstanceOf(SQLException.class);
	}
}
