package msh.zr.node.service;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Component;

/**
 * Serializes the writes to the node database, so that these two never run at the same time:
 *
 * <ul>
 *   <li>the snapshot import, and
 *   <li>storing the relayed counts.
 * </ul>
 */
@Component
public class NodeDatabaseWriter {

  /**
   * The default wait for storing relayed counts.
   */
  static final Duration REMOTE_COUNTS_WAIT = Duration.ofSeconds(10);

  private final ReentrantLock lock = new ReentrantLock();
  private final Duration remoteCountsWait;

  public NodeDatabaseWriter() {
    this(REMOTE_COUNTS_WAIT);
  }

  /**
   * Sets the wait; the public constructor uses REMOTE_COUNTS_WAIT.
   */
  NodeDatabaseWriter(final Duration remoteCountsWait) {
    this.remoteCountsWait = remoteCountsWait;
  }

  /** The import waits as long as it takes. */
  public <T> T forImport(final ImportWork<T> work) throws IOException, SQLException {
    // This wait is unbounded and not interruptible. The lock is reentrant, so a holding thread can
    // also enter forRemoteCounts.
    lock.lock();
    try {
      return work.run();
    } finally {
      lock.unlock();
    }
  }

  /**
   * The counts wait only {@code remoteCountsWait}; if an import holds the lock longer, they
   * fail and are taken next round.
   */
  public <T> T forRemoteCounts(final SqlWork<T> work) throws SQLException {
    final boolean locked;
    try {
      // Bounded wait; for example, 10 seconds becomes 10000 ms.
      locked = lock.tryLock(remoteCountsWait.toMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      // The interrupt flag is restored so callers further up still see it.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while waiting for the node database.", ex);
    }
    if (!locked) {
      throw new IllegalStateException(
          "A snapshot is being applied; the counts are taken next round.");
    }
    try {
      return work.run();
    } finally {
      lock.unlock();
    }
  }

  @FunctionalInterface
  public interface ImportWork<T> {
    T run() throws IOException, SQLException;
  }

  @FunctionalInterface
  public interface SqlWork<T> {
    T run() throws SQLException;
  }

}
