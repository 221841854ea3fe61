package msh.zr.store;

import java.util.Objects;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;

/**
 * Migrates the msh-zr databases with Flyway: the web database, the master database and the
 * milter database, each from its own migration location.
 */
@UtilityClass
@Slf4j
public class ZrMigrations {

    /** The migrations of the web application database. */
    public static final String WEB_MIGRATIONS_LOCATION = "classpath:db/migration/web";

    /** The migrations of the master database. */
    public static final String MASTER_MIGRATIONS_LOCATION = "classpath:db/migration/master";

    /** The migrations of the milter database. */
    public static final String MILTER_MIGRATIONS_LOCATION = "classpath:db/migration/milter";

    /** How many times to try the database before giving up. */
    private static final int CONNECT_RETRIES = 5;

    /** Migrates the web application database. */
    public static void migrateWeb(DataSource dataSource) {
        migrate(dataSource, WEB_MIGRATIONS_LOCATION);
    }

    /** Migrates the master database. */
    public static void migrateMaster(DataSource dataSource) {
        migrate(dataSource, MASTER_MIGRATIONS_LOCATION);
    }

    /** Migrates the milter database. */
    public static void migrateMilter(DataSource dataSource) {
        migrate(dataSource, MILTER_MIGRATIONS_LOCATION);
    }

    /** Applies the migrations of the given location and logs the resulting schema version. */
    private static void migrate(DataSource dataSource, String location) {
        log.info("Applying zr schema migrations from {}", location);
        // Flyway retries getting its first connection up to CONNECT_RETRIES times before failing,
        // so a database that is still starting does not stop the migration at once.
        var result = Flyway.configure()
                .dataSource(dataSource)
                .locations(location)
                .connectRetries(CONNECT_RETRIES)
                .load()
                .migrate();
        // migrationsExecuted is 0 when the schema was already at the latest version of the
        // location; Flyway then gives no target version, and the schema is at its initial one.
        log.info("Schema of {} is at version {} ({} migration(s) applied)", location,
                Objects.toString(result.targetSchemaVersion, result.initialSchemaVersion), result.migrationsExecuted);
    }

}
