package msh.zr.node.config;

import java.io.IOException;
import java.nio.file.Files;

import javax.sql.DataSource;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

import msh.zr.node.NodePaths;
import msh.zr.node.NodeSecurity;
import msh.zr.node.api.TokenFilter;
import msh.zr.store.StoreObjectMapper;
import msh.zr.store.ZrDataSourceFactory;
import msh.zr.store.ZrMigrations;
import msh.zr.store.backup.BackupDatabases;
import msh.zr.store.backup.BackupImporter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.ProblemDetail;
import org.springframework.http.converter.json.ProblemDetailJacksonMixin;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Wiring of the node: the node's own database, the milter's database, the backup importer
 * and the token filter.
 */
@Configuration
@Slf4j
public class NodeConfig {

  /** Bean name of the node's own database. */
  public static final String NODE_DATA_SOURCE = "nodeDataSource";

  /** Bean name of the JDBC template on the milter's database. */
  public static final String MILTER_JDBC = "milterJdbcTemplate";

  /**
   * Unset properties arrive as "." for the install directory and as an empty string for both
   * database paths. NodePaths.of receives them as they are.
   */
  @Bean
  NodePaths nodePaths(@Value("${msh.zr.install.dir:.}") final String installDir,
      @Value("${msh.zr.node.db.path:}") final String nodeDatabase,
      @Value("${msh.zr.milter.db.path:}") final String milterDatabase) {
    return NodePaths.of(installDir, nodeDatabase, milterDatabase);
  }

  @Bean(NODE_DATA_SOURCE)
  @Primary
  DataSource nodeDataSource(final NodePaths paths) throws IOException {
    final var nodeDatabase = paths.nodeDatabase();
    log.info("Using zr node database at {}", nodeDatabase.toAbsolutePath());
    // The absolute form always has a parent, even for a bare file name such as "node.db", so a
    // fresh install can create the database file.
    Files.createDirectories(nodeDatabase.toAbsolutePath().getParent());
    // The migrations run on a separate data source before the regular one is created.
    ZrMigrations.migrateMaster(ZrDataSourceFactory.createForMigrations(nodeDatabase));
    return ZrDataSourceFactory.create(nodeDatabase);
  }

  @Bean(MILTER_JDBC)
  JdbcTemplate milterJdbcTemplate(final NodePaths paths) {
    log.info("Reading milter events from {}", paths.milterDatabase().toAbsolutePath());
    // Nothing is created or migrated for the milter's database. It is only opened.
    return new JdbcTemplate(ZrDataSourceFactory.openExisting(paths.milterDatabase()));
  }


  @Bean
  BackupImporter backupImporter(@Qualifier(NODE_DATA_SOURCE) final DataSource nodeDataSource,
      final NodePaths paths) {
    // The importer writes into the node database alone, and attachments go to the attachments
    // directory.
    return new BackupImporter(BackupDatabases.masterOnly(nodeDataSource),
        paths.attachmentsDir());
  }

  /**
   * The mapper of the API's JSON: the store's, which the web admin's NodeClient writes and reads
   * with; problem details keep their properties at the top level.
   */
  @Bean
  ObjectMapper objectMapper() {
    return StoreObjectMapper.create().addMixIn(ProblemDetail.class, ProblemDetailJacksonMixin.class);
  }

  @Bean
  FilterRegistrationBean<TokenFilter> tokenFilter(final NodeSecurity security) {
    final var registration = new FilterRegistrationBean<>(new TokenFilter(security));
    // Only requests below /api/ pass through the token filter.
    registration.addUrlPatterns("/api/*");
    return registration;
  }
}
