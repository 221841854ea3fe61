package msh.zr.web.scheduler;

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask;

/**
 * A recurring job that is registered with the shared {@link SchedulerRunner}.
 *
 * <p>Implementations are Spring components, so optional jobs can switch themselves on and off
 * with {@code @ConditionalOnProperty} - the runner only starts what is actually defined.
 */
public interface ScheduledJob {

    /**
     * Called once per job, from the SchedulerRunner constructor, before the scheduler starts.
     */
    RecurringTask<Void> task();
}
