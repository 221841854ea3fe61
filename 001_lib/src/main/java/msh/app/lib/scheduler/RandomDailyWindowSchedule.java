package msh.app.lib.scheduler;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.ThreadLocalRandom;

import com.github.kagkarlsson.scheduler.task.ExecutionComplete;
import com.github.kagkarlsson.scheduler.task.schedule.Schedule;

/**
 * A db-scheduler schedule that runs once a day at a random time within a daily window, in the
 * zone of this machine. The window runs from start to end; an end not after the start reaches
 * into the next day. A run that ends is followed by one on the first later day whose window has
 * not begun yet, so a day never gets two runs.
 */
public class RandomDailyWindowSchedule implements Schedule {

    private final LocalTime start;
    private final Duration window;
    private final ZoneId zone = ZoneId.systemDefault();

    public RandomDailyWindowSchedule(LocalTime start, LocalTime end) {
        this.start = start;
        Duration length = Duration.between(start, end);
        this.window = length.isNegative() || length.isZero() ? length.plusDays(1) : length;
    }

    @Override
    public Instant getNextExecutionTime(ExecutionComplete executionComplete) {
        Instant done = executionComplete.getTimeDone();
        LocalDate day = done.atZone(zone).toLocalDate();
        Instant windowStart = day.atTime(start).atZone(zone).toInstant();
        if (!windowStart.isAfter(done)) {
            windowStart = day.plusDays(1).atTime(start).atZone(zone).toInstant();
        }
        return windowStart.plusMillis(ThreadLocalRandom.current().nextLong(window.toMillis()));
    }

    @Override
    public boolean isDeterministic() {
        return false;
    }

    @Override
    public String toString() {
        return "RandomDailyWindowSchedule start=" + start + ", window=" + window;
    }
}
