package msh.zr.web.config;

import jakarta.persistence.EntityManagerFactory;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.ZrPaths;
import msh.zr.store.ZrDataSourceFactory;
import msh.zr.store.ZrMigrations;
import msh.zr.store.backup.RuleUsages;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

/** Wires the two databases of zr: the master database and the web instance database. */
@Slf4j
@Configuration
public class ZrDatabasesConfig {

    /** Name of the master database data source. */
    public static final String MASTER_DATA_SOURCE = "masterDataSource";

    /** Name of the web instance database data source. */
    public static final String WEB_DATA_SOURCE = "webDataSource";

    /** Name of the jpa transaction manager of the web instance database. */
    public static final String WEB_TRANSACTION_MANAGER = "webTransactionManager";

    /** Master database data source; its schema is migrated before it is returned. */
    @Bean(name = MASTER_DATA_SOURCE)
    @Primary
    DataSource masterDataSource(@Value("${msh.zr.install.dir:.}") String installDir, @Value("${msh.zr.master.db.path:}") String databasePath) {
        // Primary, so any DataSource injected without a qualifier gets the master database.
        return open("master", ZrPaths.masterDatabasePath(installDir, databasePath), ZrMigrations::migrateMaster,
                ZrDataSourceFactory::create);
    }

    /** Rule usage lookups against the master database. */
    @Bean
    RuleUsages ruleUsages(@Qualifier(MASTER_DATA_SOURCE) DataSource masterDataSource) {
        // Works on the master data source directly, outside the JPA entity managers.
        return new RuleUsages(masterDataSource);
    }

    /** Web instance database data source; its schema is migrated before it is returned. */
    @Bean(name = WEB_DATA_SOURCE)
    DataSource webDataSource(@Value("${msh.zr.install.dir:.}") String installDir, @Value("${msh.zr.web.db.path:}") String databasePath) {
        // Not primary: it is only reachable through the WEB_DATA_SOURCE qualifier.
        // IMMEDIATE: a transaction takes the write lock at BEGIN and waits out the busy timeout there.
        // Under DEFERRED, a read followed by a write (the admin seed, the local server's
        // registration, an added server) failed at once with SQLITE_BUSY when another writer came first.
        return open("web", ZrPaths.webDatabasePath(installDir, databasePath), ZrMigrations::migrateWeb,
                ZrDataSourceFactory::createForMigrations);
    }

    /** Logs the database location, makes sure its directory exists, migrates the database schema then returns its data source. */
    private static DataSource open(String name, java.nio.file.Path path, java.util.function.Consumer<DataSource> migration,
            java.util.function.Function<java.nio.file.Path, DataSource> live) {
        // The absolute path shows where a relative location resolves, such as one under the
        // default install dir ".".
        log.info("Using zr {} database at {}", name, path.toAbsolutePath());
        try {
            // Taken from the absolute path because a bare file name has no parent, and getParent
            // would return null. An existing directory is left as is.
            java.nio.file.Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (java.io.IOException ex) {
            // Unchecked, so the bean fails and application startup stops.
            throw new java.io.UncheckedIOException("Cannot create the directory of " + path, ex);
        }
        // Migration uses its own data source and completes before the application data source
        // exists, so JPA never sees an old schema.
        migration.accept(ZrDataSourceFactory.createForMigrations(path));
        return live.apply(path);
    }

    /** Spring Data repositories and the transaction manager of the master database entities. */
    @Configuration
    @EnableJpaRepositories(basePackages = "msh.zr.web.repository.master", entityManagerFactoryRef = "entityManagerFactory", transactionManagerRef = "transactionManager")
    static class MasterPersistence {

        /** Maps the master database entities. */
        @Bean
        @Primary
        LocalContainerEntityManagerFactoryBean entityManagerFactory(
                EntityManagerFactoryBuilder builder,
                @Qualifier(MASTER_DATA_SOURCE) DataSource dataSource) {
            // This bean and the transaction manager below are named by their methods; the names
            // must match the refs on @EnableJpaRepositories and the qualifier.
            return builder
                    .dataSource(dataSource)
                    .packages("msh.zr.web.entity.master")
                    .persistenceUnit("master")
                    .build();
        }

        /** Transaction manager of the master database; it is the default transaction manager of the application. */
        @Bean
        @Primary
        PlatformTransactionManager transactionManager(@Qualifier("entityManagerFactory") EntityManagerFactory entityManagerFactory) {
            // Primary: @Transactional without a named manager runs against the master database.
            return new JpaTransactionManager(entityManagerFactory);
        }
    }

    /** Spring Data repositories and the transaction manager of the web instance database entities. */
    @Configuration
    @EnableJpaRepositories(basePackages = "msh.zr.web.repository.web", entityManagerFactoryRef = "webEntityManagerFactory", transactionManagerRef = WEB_TRANSACTION_MANAGER)
    static class WebPersistence {

        /** Maps the web instance database entities. */
        @Bean
        LocalContainerEntityManagerFactoryBean webEntityManagerFactory(
                EntityManagerFactoryBuilder builder,
                @Qualifier(WEB_DATA_SOURCE) DataSource dataSource) {
            // Entity and repository packages are split per database; classes under
            // msh.zr.web.entity.web map only to the web database.
            return builder
                    .dataSource(dataSource)
                    .packages("msh.zr.web.entity.web")
                    .persistenceUnit("web")
                    .build();
        }

        /** Transaction manager of the web instance database. */
        @Bean(name = WEB_TRANSACTION_MANAGER)
        PlatformTransactionManager webTransactionManager(@Qualifier("webEntityManagerFactory") EntityManagerFactory entityManagerFactory) {
            // Not primary: work on the web database must name WEB_TRANSACTION_MANAGER, or the
            // master transaction manager is used.
            return new JpaTransactionManager(entityManagerFactory);
        }
    }
}
