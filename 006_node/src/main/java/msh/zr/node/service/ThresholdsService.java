package msh.zr.node.service;

import java.nio.file.Files;
import java.sql.SQLException;
import java.time.Clock;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import msh.zr.core.node.RemoteThresholdValues;
import msh.zr.core.node.ThresholdValues;
import msh.zr.node.NodePaths;
import msh.zr.node.config.NodeConfig;
import msh.zr.store.ZrDataSourceFactory;
import msh.zr.store.thresholds.RemoteThresholdValuesWriter;
import msh.zr.store.thresholds.ThresholdLogReader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Threshold values: the log counts are read from the milter database, the relayed remote
 * values are written into the node database.
 */
@Service
@Slf4j
public class ThresholdsService {

  /**
   * Requested batch sizes are clamped into 1..5000.
   */
  public static final int MAX_LIMIT = 5000;

  private final NodePaths paths;
  private final ThresholdLogReader logReader;
  private final RemoteThresholdValuesWriter remoteWriter;
  private final NodeDatabaseWriter writer;
  private final Clock clock;

  @Autowired
  public ThresholdsService(final NodePaths paths,
      @Qualifier(NodeConfig.NODE_DATA_SOURCE) final DataSource nodeDataSource,
      final NodeDatabaseWriter writer) {
    // The reader and writer are built here. The package-private constructor takes them and a clock
    // directly.
    this(paths, new ThresholdLogReader(ZrDataSourceFactory.openExisting(paths.milterDatabase())),
        new RemoteThresholdValuesWriter(nodeDataSource), writer, Clock.systemUTC());
  }

  ThresholdsService(final NodePaths paths, final ThresholdLogReader logReader,
      final RemoteThresholdValuesWriter remoteWriter, final NodeDatabaseWriter writer,
      final Clock clock) {
    this.paths = paths;
    this.logReader = logReader;
    this.remoteWriter = remoteWriter;
    this.writer = writer;
    this.clock = clock;
  }

  /** One batch of log counts — empty as long as the milter database does not exist. */
  public ThresholdValues counted(final long after, final int limit, final String log)
      throws SQLException {
    if (!Files.isRegularFile(paths.milterDatabase())) {
      // The given after value is returned unchanged, so the caller's position does not move.
      return new ThresholdValues(List.of(), after, false);
    }
    // A negative after becomes 0. For example, a limit of 0 becomes 1 and 10000 becomes 5000.
    return logReader.after(Math.max(0, after), Math.clamp(limit, 1, MAX_LIMIT), log);
  }

  /** A relayed batch is stored as remote values carrying the node's receive time. */
  public void storeRemote(final RemoteThresholdValues values) throws SQLException {
    // Waits at most REMOTE_COUNTS_WAIT for a running import. On timeout it throws
    // IllegalStateException and nothing of this batch is stored.
    final var stored = writer.forRemoteCounts(
        () -> remoteWriter.store(values.values(), clock.instant().getEpochSecond()));
    log.debug("{} of {} relayed threshold values were new", stored, values.values().size());
  }

}
