/*
 * Keeps the milter's counters in memory, guarded by the object's monitor. Handler threads update
 * them through messageProcessed and messageFailed. A single daemon scheduler calls write, which
 * takes a consistent snapshot from text() and swaps it into the file through a temporary sibling.
 */
package msh.app.milter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.iface.MilterHandlerStatusType;
import msh.app.milter.iface.IMilterStats;

/**
 * Keeps the milter's counters and writes them every {@code statsUpdateSeconds} to
 * {@code <logs>/milter.stats}, one "name: value" line each, which the node's status hands on as
 * they are.
 */
@Slf4j
public class MilterStats implements IMilterStats {
    public static final String FILE_NAME = "milter.stats";

    private final Path file;
    private final Instant started = Instant.now();
    /**
     * Holds only verdicts seen so far; text() prints 0 for the rest, so every verdict type always
     * has a line.
     */
    private final Map<MilterHandlerStatusType, Long> verdicts = new EnumMap<>(MilterHandlerStatusType.class);
    private long messages;
    private long failed;
    /**
     * Running total of processing times; text() divides it by messages to get the average.
     */
    private long processTimeMs;

    /** Writes the file at once, then every statsUpdateSeconds on a daemon thread. */
    public MilterStats(String logsDirPath, int statsUpdateSeconds) {
        this.file = Path.of(logsDirPath, FILE_NAME);
        // Daemon thread, so the scheduler never keeps the process alive on its own.
        ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "milter-stats");
            thread.setDaemon(true);
            return thread;
        });
        // The initial delay of 0 writes the file at construction. statsUpdateSeconds must be
        // positive, or scheduleAtFixedRate throws IllegalArgumentException. write catches
        // IOException so that one failed write does not cancel later runs.
        writer.scheduleAtFixedRate(this::write, 0, statsUpdateSeconds, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void messageProcessed(MilterHandlerStatusType verdict, long processTimeMs) {
        messages++;
        this.processTimeMs += processTimeMs;
        verdicts.merge(verdict, 1L, Long::sum);
    }

    @Override
    public synchronized void messageFailed() {
        failed++;
    }

    /**
     * Synchronized, so the counters in the snapshot belong together even while messages are being
     * counted.
     */
    synchronized String text() {
        StringBuilder text = new StringBuilder()
            .append("started: ").append(started).append('\n')
            .append("updated: ").append(Instant.now()).append('\n')
            .append("messages: ").append(messages).append('\n');
        for (MilterHandlerStatusType verdict : MilterHandlerStatusType.values())
            text.append(verdict.name().toLowerCase()).append(": ").append(verdicts.getOrDefault(verdict, 0L)).append('\n');
        return text.append("failed: ").append(failed).append('\n')
            .append("average-process-time-ms: ").append(messages == 0 ? 0 : processTimeMs / messages).append('\n')
            .toString();
    }

    /** Replaces the file in one move, so that a reader never sees half of it. */
    void write() {
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits in the same directory, which lets the move be atomic.
            Path temporary = file.resolveSibling(FILE_NAME + ".tmp");
            Files.writeString(temporary, text(), StandardCharsets.UTF_8);
            // If the file system cannot move atomically, the IOException thrown here is logged and
            // the old file stays as it was.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e) {
            log.error("Cannot write {}: {}", file, e.getMessage());
        }
    }
}
