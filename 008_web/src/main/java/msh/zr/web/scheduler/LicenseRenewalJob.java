/*
 * Builds a recurring task that renews the licence once a day, at a time chosen by
 * RandomDailyWindowSchedule between two configured times. The constructor parses both bounds, and
 * task() passes them to that schedule and routes each run to renewLicense. renewLicense calls the
 * licence service and logs the returned type, holder and expiry date. A
 * LicensePreconditionException is logged at info level as a skipped run, and any other exception
 * is logged as a warning; neither is rethrown.
 */
package msh.zr.web.scheduler;

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask;
import com.github.kagkarlsson.scheduler.task.helper.Tasks;

import java.time.LocalTime;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.scheduler.RandomDailyWindowSchedule;
import msh.zr.web.service.LicensePreconditionException;
import msh.zr.web.service.LicenseService;
import msh.zr.web.views.license.LicenseItem;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Renews the licence key once a day at a random time within a configurable window (default
 * {@code 00:00} to {@code 03:00}) by calling {@link LicenseService#requestLicense()}. Enabled by
 * default; set {@code msh.zr.license.renewal.enabled=false} to opt out, or adjust the window via
 * {@code msh.zr.license.renewal.window.start} / {@code ...window.end}.
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "msh.zr.license.renewal.enabled", havingValue = "true", matchIfMissing = true)
public class LicenseRenewalJob implements ScheduledJob {

    static final String TASK_NAME = "license-key-renewal";

    private final LicenseService licenseService;
    final LocalTime windowStart;
    final LocalTime windowEnd;

    public LicenseRenewalJob(LicenseService licenseService,
                             @Value("${msh.zr.license.renewal.window.start:00:00}") String windowStart,
                             @Value("${msh.zr.license.renewal.window.end:03:00}") String windowEnd) {
        this.licenseService = licenseService;
        // Both bounds are parsed eagerly, so a malformed value fails bean creation at startup
        // rather than at the first run.
        this.windowStart = LocalTime.parse(windowStart);
        this.windowEnd = LocalTime.parse(windowEnd);
    }

    @Override
    public RecurringTask<Void> task() {
        log.info("License key renewal scheduled daily between {} and {}.", windowStart, windowEnd);
        return Tasks.recurring(TASK_NAME, new RandomDailyWindowSchedule(windowStart, windowEnd))
                .execute((instance, ctx) -> renewLicense());
    }

    void renewLicense() {
        log.info("Running scheduled license renewal...");
        try {
            LicenseItem license = licenseService.requestLicense();
            log.info("Scheduled license renewal completed: {} license for {}, expires {}",
                    license.getLicenseType(), license.getLicensedTo(), license.getExpiryDate());
        } catch (LicensePreconditionException ex) {
            log.info("Skipping scheduled license renewal - {}", ex.getMessage());
        } catch (Exception ex) {
            log.warn("Scheduled license renewal failed: {}", ex.getMessage(), ex);
        }
    }
}
