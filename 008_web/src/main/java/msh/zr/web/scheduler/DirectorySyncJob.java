/*
 * Builds a db-scheduler recurring task that runs a directory sync at fixed times each day. The
 * constructor parses the comma-separated time list once, and task() hands those times to a daily
 * schedule whose runs go to executeSync. executeSync reads the current settings, skips the run
 * when the host is null or blank, and otherwise calls the sync service and logs its domain, user,
 * group and failure counts. Exceptions from the sync are logged and never rethrown.
 */
package msh.zr.web.scheduler;

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask;
import com.github.kagkarlsson.scheduler.task.helper.Tasks;
import com.github.kagkarlsson.scheduler.task.schedule.Schedules;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import msh.zr.web.service.DirectoryServiceService;
import msh.zr.web.service.DirectoryServiceSyncService;
import msh.zr.web.views.directoryservice.DirectoryServiceItem;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Periodically fetches (synchronises) users and groups from the configured directory service.
 * Enabled by default; set {@code msh.zr.directory.sync.enabled=false} to opt out. It runs at the
 * times of day given by {@code msh.zr.directory.sync.times} (default {@code 00:00,12:00}, i.e.
 * twice daily) and simply skips a run when no directory service host is configured yet.
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "msh.zr.directory.sync.enabled", havingValue = "true", matchIfMissing = true)
public class DirectorySyncJob implements ScheduledJob {

    /**
     * Name that identifies this task to the scheduler.
     */
    static final String TASK_NAME = "directory-service-sync";

    private final DirectoryServiceService directoryServiceService;
    private final DirectoryServiceSyncService syncService;
    final List<LocalTime> syncTimes;

    public DirectorySyncJob(DirectoryServiceService directoryServiceService,
                            DirectoryServiceSyncService syncService,
                            @Value("${msh.zr.directory.sync.times:00:00,12:00}") String syncTimes) {
        this.directoryServiceService = directoryServiceService;
        this.syncService = syncService;
        this.syncTimes = parseTimes(syncTimes);
    }

    /**
     * Splits on commas and trims each part, so "00:00, 12:00" becomes [00:00, 12:00]. A malformed
     * entry makes LocalTime.parse throw, which fails bean creation at startup. Duplicate times are
     * kept as given.
     */
    private static List<LocalTime> parseTimes(String value) {
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .map(LocalTime::parse)
                .toList();
    }

    @Override
    public RecurringTask<Void> task() {
        log.info("Directory service sync scheduled daily at {}.", syncTimes);
        // The list is turned into an array for Schedules.daily; the handler ignores the task
        // instance and execution context.
        return Tasks.recurring(TASK_NAME, Schedules.daily(syncTimes.toArray(new LocalTime[0])))
                .execute((instance, ctx) -> executeSync());
    }

    void executeSync() {
        // Settings are read on every run, so a host configured after startup is picked up at the
        // next scheduled time without a restart.
        DirectoryServiceItem settings = directoryServiceService.getSettings();
        if (Objects.isNull(settings.getHost()) || settings.getHost().isBlank()) {
            log.info("Skipping scheduled directory sync - no directory service host is configured.");
            return;
        }
        log.info("Running scheduled directory service sync...");
        try {
            DirectoryServiceSyncService.SyncResult result = syncService.sync();
            log.info("Scheduled directory service sync completed: {} domain(s), {} user(s), {} group(s), {} failure(s)",
                    result.domains(), result.totalUsers(), result.totalGroups(), result.failedDomains());
        } catch (Exception ex) {
            log.warn("Scheduled directory service sync failed: {}", ex.getMessage(), ex);
        }
    }
}
