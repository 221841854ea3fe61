/*
 * Starts the milter process. It checks the installdir JVM property and the required milter-port
 * option, then prepares two databases by creating their folders and running migrations. It fills
 * the shared Context registry with settings, directory, license, message-log, threshold, mail and
 * stats services, and finally runs the handler factory. Registration order matters because later
 * helpers read earlier entries back from the context. Numeric options fall back to defaults
 * through intArg, while mail options become system properties. Any startup exception ends the
 * process with exit code 1.
 */
package msh.zr.milter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sendmail.jilter.JilterHandler;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.external.ExternalScriptArguments;
import msh.app.lib.external.ScriptProcessExecutor;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseProvider;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.lib.license.iface.ISyncedMailboxCounter;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.protector.ThresholdOrphansRemover;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.sendmessage.SmtpSendMessageService;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.license.lib.LicenseManager;
import msh.app.license.lib.id.LicenseIdGenerator;
import msh.app.license.lib.service.LicenseIdService;
import msh.app.milter.MilterHandlerFactory;
import msh.app.milter.MilterStats;
import msh.app.milter.iface.IMilterStats;
import msh.lib.base.cmdline.CommandLineArgs;
import msh.lib.base.cmdline.CommandLineParser;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.zr.core.ZrEnvContext;
import msh.zr.core.ZrPaths;
import msh.zr.store.CachingPostfixMilterSettingsReader;
import msh.zr.store.SqliteMessageLogger;
import msh.zr.store.SqlitePostfixMilterSettingsReader;
import msh.zr.store.SqliteThresholdStorage;
import msh.zr.store.StoreObjectMapper;
import msh.zr.store.ZrDataSourceFactory;
import msh.zr.store.ZrMigrations;
import msh.zr.store.directory.ZrDirectoryServiceCacheQueryService;
import msh.zr.store.thresholds.SqliteRemoteThresholdCounts;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class Entry {
    /**
     * Option names as the parser receives them; messages print them with a leading dash, so the
     * port option appears as -milter-port.
     */
    private static final String ARG_MILTER_PORT = "milter-port";
    private static final String ARG_POOL_SIZE = "pool-size";
    private static final String ARG_QUEUE_SIZE = "queue-size";
    private static final String ARG_STATS_UPDATE = "stats-update-time";
    private static final String ARG_MAIL_SMTP_HOST = "mail-smtp-host";
    private static final String ARG_MAIL_SMTP_PORT = "mail-smtp-port";
    private static final String ARG_MAIL_SMTP_CONNECTION_TIMEOUT = "mail-smtp-connection-timeout";
    private static final String ARG_MAIL_SMTP_TIMEOUT = "mail-smtp-timeout";
    private static final String ARG_NODE_DB_PATH = "node-db-path";
    private static final String ARG_MILTER_DB_PATH = "milter-db-path";
    private static final String ARG_SETTINGS_TTL = "settings-ttl";
    private static final String ARG_THRESHOLDS_RELOAD = "thresholds-reload";

    /**
     * Fallbacks used by intArg when an option is absent or not an integer; the times are seconds
     * and are multiplied into milliseconds where used, e.g. the 45 s settings TTL becomes 45000
     * ms.
     */
    private static final int DEFAULT_POOL_SIZE = 10;
    private static final int DEFAULT_QUEUE_SIZE = 20;
    private static final int DEFAULT_STATS_UPDATE_SEC = 60;
    /**
     * Already in milliseconds: 1000 * 60 = 60000, so the license provider re-counts synced
     * mailboxes at most once a minute.
     */
    private static final long COUNT_CHECK_INTERVAL_MS = 1000 * 60;
    private static final int DEFAULT_SETTINGS_TTL_SEC = 45;
    private static final int DEFAULT_THRESHOLDS_RELOAD_SEC = 5;

    private static final int EXIT_FAILURE = 1;

    public static void main(String[] args) {
        // The singleton registry is fetched first so every helper below stores into and reads from
        // the same instance.
        IContext context = Context.getInstance();

        try {
            // The two script options are only registered here; they are consumed later when the
            // script executor is built from the parsed arguments.
            CommandLineParser cmdLineParser = new CommandLineParser(args, new String[]{
                    ARG_MILTER_PORT, ARG_POOL_SIZE, ARG_QUEUE_SIZE, ARG_STATS_UPDATE,
                    ARG_MAIL_SMTP_HOST, ARG_MAIL_SMTP_PORT, ARG_MAIL_SMTP_CONNECTION_TIMEOUT, ARG_MAIL_SMTP_TIMEOUT,
                    ARG_NODE_DB_PATH, ARG_MILTER_DB_PATH,
                    ARG_SETTINGS_TTL, ARG_THRESHOLDS_RELOAD,
                    "scripts-dir",
                    "scripts-max-concurrent"
            });
            CommandLineArgs cmdLineArgs = cmdLineParser.proceed();

            // The install directory comes from a JVM system property, not from the parsed options,
            // and is required because the env context and database paths are derived from it.
            String installDirPath = System.getProperty("installdir");
            if (StringUtils.isBlank(installDirPath)) {
                System.out.println("-Dinstalldir property missing.");
                log.info("-Dinstalldir property missing.");
                System.exit(EXIT_FAILURE);
                return;
            }
            // Only the port is checked for presence here; no other option is mandatory at this
            // point.
            if (!cmdLineArgs.containsKey(ARG_MILTER_PORT)) {
                System.out.println("-" + ARG_MILTER_PORT + " argument missing.");
                log.info("-" + ARG_MILTER_PORT + " argument missing.");
                System.exit(EXIT_FAILURE);
                return;
            }

            ZrEnvContext envContext = new ZrEnvContext(installDirPath);
            log.info("-------------------------------------------------------");
            log.info(String.format("   %s (milter)", envContext.getAppName()));
            log.info(String.format("   Version %s", envContext.getAppVersion().toString(3)));
            log.info("-------------------------------------------------------");

            context.put(IEnvContext.class, envContext);
            context.put(BufferedReadFileToString.class, new BufferedReadFileToString());
            // The ObjectMapper must be stored before registerSettingsProvider, which reads it back
            // from the context.
            context.put(ObjectMapper.class, StoreObjectMapper.create());

            // node database
            Path nodeDatabasePath = ZrPaths.nodeDatabasePath(installDirPath, cmdLineArgs.get(ARG_NODE_DB_PATH));
            log.info("Using zr node database at {}", nodeDatabasePath);
            // The parent folder is created first, and migrations run on a separate migrations data
            // source before the runtime data source is built, so the schema is up to date before
            // anything reads it.
            createParentDirectory(nodeDatabasePath);
            ZrMigrations.migrateMaster(ZrDataSourceFactory.createForMigrations(nodeDatabasePath));
            DataSource nodeDataSource = ZrDataSourceFactory.create(nodeDatabasePath);
            context.put(DataSource.class, nodeDataSource);

            // milter database (message log, threshold storage)
            Path milterDatabasePath = ZrPaths.milterDatabasePath(installDirPath, cmdLineArgs.get(ARG_MILTER_DB_PATH));
            log.info("Using zr milter database at {}", milterDatabasePath);
            createParentDirectory(milterDatabasePath);
            // Same preparation as the node database; this data source stays local and is handed
            // only to the message logger and threshold storage.
            ZrMigrations.migrateMilter(ZrDataSourceFactory.createForMigrations(milterDatabasePath));
            DataSource milterDataSource = ZrDataSourceFactory.create(milterDatabasePath);

            // Order matters: registerDirectoryServices stores the mailbox counter that the license
            // step reads from the context, so it must run before the license step.
            registerSettingsProvider(context, nodeDataSource, cmdLineArgs, installDirPath);
            registerDirectoryServices(context, nodeDataSource);
            registerLicenseProviderAndResolveLicense(context);

            context.put(IMessageLogger.class,
                new SqliteMessageLogger(milterDataSource, Path.of(envContext.getAppDiagnosticLogsDirPath())));
            // Thresholds use both databases: stored thresholds from the milter database, remote
            // counts from the node database.
            registerThresholdProtector(context, milterDataSource, nodeDataSource, cmdLineArgs);
            context.put(SendMessageService.class, new SmtpSendMessageService());
            context.put(IMilterStats.class, milterStats(envContext, cmdLineArgs));

            configureMailcap();
            configureMailSystemProperties(cmdLineArgs);

            context.put(CommandLineArgs.class, cmdLineArgs);
            context.put(ScriptProcessExecutor.class, ExternalScriptArguments.executor(cmdLineArgs));

            // Unlike intArg, a non-numeric port throws NumberFormatException, which the catch
            // below turns into exit code 1.
            int milterPort = Integer.parseInt(cmdLineArgs.get(ARG_MILTER_PORT));
            int poolSize = intArg(cmdLineArgs, ARG_POOL_SIZE, DEFAULT_POOL_SIZE);
            int queueSize = intArg(cmdLineArgs, ARG_QUEUE_SIZE, DEFAULT_QUEUE_SIZE);
            // Each getHandler call builds a new MilterHandler bound to the shared context, so
            // handlers reach services only through the registry.
            MilterHandlerFactory factory = new MilterHandlerFactory(context, milterPort, poolSize, queueSize) {
                @Override
                protected JilterHandler getHandler() {
                    return new MilterHandler(context);
                }
            };
            factory.run();
        }
        catch (Exception e) {
            System.err.println("Error occurred! Check milter logs.");
            log.error(e.getMessage(), e);
            System.exit(EXIT_FAILURE);
        }
    }

    /**
     * toAbsolutePath matters: a bare relative name such as milter.db has no parent, so getParent
     * would return null. createDirectories does nothing when the folders already exist.
     */
    private static void createParentDirectory(Path databasePath) throws IOException {
        Files.createDirectories(databasePath.toAbsolutePath().getParent());
    }

    /**
     * Wraps the database settings reader in a cache whose TTL is settings-ttl seconds times 1000L,
     * the long literal keeping the product in long arithmetic. The first get runs during startup,
     * so a failing read reaches main's catch and stops the process.
     */
    private static void registerSettingsProvider(IContext context, DataSource dataSource,
            CommandLineArgs cmdLineArgs, String installDirPath) {
        SqlitePostfixMilterSettingsReader reader =
            new SqlitePostfixMilterSettingsReader(dataSource, context.getAs(ObjectMapper.class),
                ZrPaths.attachmentsDirPath(installDirPath));
        long ttlMillis = intArg(cmdLineArgs, ARG_SETTINGS_TTL, DEFAULT_SETTINGS_TTL_SEC) * 1000L;
        CachingPostfixMilterSettingsReader cachingReader =
            new CachingPostfixMilterSettingsReader(reader, ttlMillis);
        cachingReader.get(); // initial fetch
        context.put(IPostfixMilterSettingsProvider.class, cachingReader);
    }

    /**
     * Resolves and logs the license once at startup, then registers a provider that returns the
     * manager's current license but, at most once per COUNT_CHECK_INTERVAL_MS, re-counts synced
     * mailboxes and forces a reread when the count changed.
     */
    private static void registerLicenseProviderAndResolveLicense(IContext context) {
        LicenseManager licenseManager = new LicenseManager(context,
            new LicenseIdService(context, new LicenseIdGenerator()), LicenseTargetType.USER);
        ILicense license = licenseManager.getLicense();
        ILicenseValid lv = license.getLicenseValid();
        log.info("License: {}", lv.getValue() ? "valid" : lv.getReason());

        // re-read the license whenever the synced mailbox count changes
        ISyncedMailboxCounter counter = context.getAs(ISyncedMailboxCounter.class);
        // Both the baseline count and the check time start at registration, so the first re-count
        // happens no earlier than 60 s later.
        AtomicInteger validatedCount = new AtomicInteger(counter.syncedMailboxes());
        AtomicLong lastCountCheck = new AtomicLong(System.currentTimeMillis());

        context.put(ILicenseProvider.class, (ILicenseProvider) () -> {
            long now = System.currentTimeMillis();
            // Example: last check at t and now at t+60000 ms gives a difference equal to the
            // interval, so the check runs; at t+59999 it is skipped.
            if ((now - lastCountCheck.get()) >= COUNT_CHECK_INTERVAL_MS) {
                lastCountCheck.set(now);
                int synced = counter.syncedMailboxes();
                // getAndSet stores the new count and returns the old one in one step: baseline 50
                // and now 52 synced gives 50 != 52, one reread, and a baseline of 52. A second
                // thread that passed the time check alongside it gets 52 back and skips the
                // reread.
                if (validatedCount.getAndSet(synced) != synced) {
                    ILicenseValid valid = licenseManager.rereadLicense().getLicenseValid();
                    log.info("Synced mailboxes now {}, license {}", synced,
                        valid.getValue() ? "valid" : ("not valid: " + valid.getReason()));
                }
            }
            return licenseManager.getLicense();
        });
    }

    /**
     * Loads stored thresholds, prunes them with the orphan remover and saves the result before the
     * protector is built, so it starts from the pruned set. Remote counts reload every
     * thresholds-reload seconds, 5 by default, i.e. 5000 ms.
     */
    private static void registerThresholdProtector(IContext context, DataSource milterDataSource,
            DataSource nodeDataSource, CommandLineArgs cmdLineArgs) {
        SqliteThresholdStorage thresholdStorage = new SqliteThresholdStorage(milterDataSource);
        ThresholdOrphansRemover thresholdOrphansRemover = new ThresholdOrphansRemover(context);
        thresholdStorage.save(thresholdOrphansRemover.removeOrphans(thresholdStorage.load()));

        long reloadMillis = intArg(cmdLineArgs, ARG_THRESHOLDS_RELOAD, DEFAULT_THRESHOLDS_RELOAD_SEC) * 1000L;
        SqliteRemoteThresholdCounts remoteCounts = new SqliteRemoteThresholdCounts(nodeDataSource, reloadMillis);
        context.put(ThresholdProtector.class, new ThresholdProtector(context, thresholdStorage, remoteCounts));
    }

    private static void registerDirectoryServices(IContext context, DataSource dataSource) {
        ZrDirectoryServiceCacheQueryService cacheQueryService =
            new ZrDirectoryServiceCacheQueryService(dataSource);
        context.put(DirectoryServiceCacheQueryService.class, cacheQueryService);
        // The counter is a method reference to countUsers, so each syncedMailboxes call queries
        // the cache service again instead of returning a stored number.
        context.put(ISyncedMailboxCounter.class, (ISyncedMailboxCounter) cacheQueryService::countUsers);
    }

    private static IMilterStats milterStats(IEnvContext envContext, CommandLineArgs cmdLineArgs) {
        int statsUpdateSec = intArg(cmdLineArgs, ARG_STATS_UPDATE, DEFAULT_STATS_UPDATE_SEC);
        return new MilterStats(envContext.getAppDiagnosticLogsDirPath(), statsUpdateSec);
    }

    /**
     * Adds content handlers for HTML, XML, plain text, multipart and message/rfc822 to the default
     * command map and stores it back as the process-wide default.
     */
    private static void configureMailcap() {
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);
    }

    private static void configureMailSystemProperties(CommandLineArgs cmdLineArgs) {
        // These MIME multipart parsing properties are set unconditionally; only the SMTP
        // properties below depend on options.
        System.setProperty("mail.mime.multipart.ignoremissingendboundary", "true");
        System.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "false");
        System.setProperty("mail.mime.multipart.allowempty", "true");

        setMailSystemProperty(cmdLineArgs, ARG_MAIL_SMTP_HOST, "mail.smtp.host");
        setMailSystemProperty(cmdLineArgs, ARG_MAIL_SMTP_PORT, "mail.smtp.port");
        setMailSystemProperty(cmdLineArgs, ARG_MAIL_SMTP_CONNECTION_TIMEOUT, "mail.smtp.connectiontimeout");
        setMailSystemProperty(cmdLineArgs, ARG_MAIL_SMTP_TIMEOUT, "mail.smtp.timeout");
    }

    /**
     * Copies an option to a system property only when it is present and not blank; otherwise any
     * existing value of the property is left untouched.
     */
    private static void setMailSystemProperty(CommandLineArgs cmdLineArgs, String argName, String propertyName) {
        if (cmdLineArgs.containsKey(argName) && !StringUtils.isBlank(cmdLineArgs.get(argName))) {
            System.setProperty(propertyName, cmdLineArgs.get(argName));
            log.info("{}: {}", propertyName, System.getProperty(propertyName));
        }
    }

    /**
     * Returns the default when the option is absent or not a valid int, e.g. -pool-size abc logs
     * the parse error and yields 10; a parsed value is logged before it is returned.
     */
    private static int intArg(CommandLineArgs cmdLineArgs, String name, int defaultValue) {
        if (!cmdLineArgs.containsKey(name))
            return defaultValue;
        try {
            int value = Integer.parseInt(cmdLineArgs.get(name));
            log.info(String.format("-%s: %d", name, value));
            return value;
        }
        catch (NumberFormatException ex) {
            log.error(ex.getMessage());
            return defaultValue;
        }
    }
}
