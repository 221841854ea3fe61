/*
 * Collects the task of every ScheduledJob bean that exists. When there is at least one task, it
 * builds a single db-scheduler over the web datasource with SQLite JDBC customization, a
 * one-minute polling interval and one thread per task. As a SmartLifecycle bean, it has start
 * called by Spring after context refresh and stop called on shutdown. The running flag makes stop
 * a no-op unless start actually started the scheduler.
 */
package msh.zr.web.scheduler;

import com.github.kagkarlsson.scheduler.Scheduler;
import com.github.kagkarlsson.scheduler.task.AbstractTask;
import com.github.kagkarlsson.scheduler.task.helper.RecurringTask;

import java.time.Duration;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.scheduler.SqliteJdbcCustomization;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Embeds a db-scheduler instance into the web application and runs all enabled {@link ScheduledJob}s.
 *
 * <p>The scheduler keeps its state in the {@code web} datasource. When no job is enabled, no
 * scheduler is created or started.
 */
@Slf4j
@Component
public class SchedulerRunner implements SmartLifecycle {

    private final List<RecurringTask<Void>> tasks;
    private final Scheduler scheduler;

    private volatile boolean running;

    public SchedulerRunner(@Qualifier("webDataSource") DataSource dataSource,
                           ObjectProvider<ScheduledJob> jobs) {
        this.tasks = jobs.stream().map(ScheduledJob::task).toList();
        // The scheduler is null when there are no tasks. In that case start returns early and stop
        // is gated by running, so neither method dereferences it.
        this.scheduler = tasks.isEmpty() ? null : Scheduler
                .create(dataSource)
                .jdbcCustomization(new SqliteJdbcCustomization())
                .startTasks(tasks)
                .pollingInterval(Duration.ofMinutes(1))
                .threads(Math.max(1, tasks.size()))
                .build();
    }

    @Override
    public void start() {
        if (tasks.isEmpty()) {
            log.info("No scheduled jobs are enabled, scheduler not started.");
            return;
        }
        log.info("Starting scheduler with {} job(s): {}",
                tasks.size(), tasks.stream().map(AbstractTask::getName).toList());
        scheduler.start();
        // Set only after scheduler.start returns, so if starting throws, stop will not try to stop
        // it.
        running = true;
    }

    @Override
    public void stop() {
        if (running) {
            log.info("Stopping scheduler...");
            scheduler.stop();
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
