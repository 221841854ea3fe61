/*
 * Builds Postfix milter settings on each call by reading them from the master data source with a
 * new reader and store object mapper. It passes the attachments directory, which is derived once
 * from the install directory setting and defaults to ".".
 */
package msh.zr.web.service;

import java.nio.file.Path;

import javax.sql.DataSource;

import msh.app.lib.settings.PostfixMilterSettings;
import msh.zr.core.ZrPaths;
import msh.zr.store.SqlitePostfixMilterSettingsReader;
import msh.zr.store.StoreObjectMapper;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PostfixMilterSettingsService {

	private final DataSource dataSource;
	private final Path attachmentsDir;

	public PostfixMilterSettingsService(@Qualifier("masterDataSource") DataSource dataSource, @Value("${msh.zr.install.dir:.}") String installDir) {
		this.dataSource = dataSource;
		attachmentsDir = ZrPaths.attachmentsDirPath(installDir);
	}

	public PostfixMilterSettings buildSettings() {
		// No settings are cached, so each call reflects the data currently stored.
		return new SqlitePostfixMilterSettingsReader(dataSource, StoreObjectMapper.create(), attachmentsDir).read();
	}
}
