/*
 * Covers loop-protection counts in two places. In a milter database, SqliteThresholdStorage
 * records counted values and ThresholdLogReader pages them out by cursor and log id. In a node
 * database, RemoteThresholdValuesWriter stores values relayed from other nodes and
 * SqliteRemoteThresholdCounts counts them per id.
 */
package msh.zr.store.thresholds;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import msh.app.lib.ComparisonType;
import msh.app.lib.protector.Threshold;
import msh.app.lib.protector.dto.ThresholdEntries;
import msh.lib.base.IntervalUnitType;
import msh.zr.core.node.RemoteThresholdValue;
import msh.zr.core.node.ThresholdValue;
import msh.zr.store.SqliteThresholdStorage;
import msh.zr.store.TestDatabases;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loop-protection counts: the milter's storage and log, and the values relayed from other nodes. */
class ThresholdsTest {

    /**
     * The log entries produced under this threshold carry 3_600, which the assertions below
     * expect.
     */
    private static final Threshold ONE_HOUR = new Threshold(3, ComparisonType.GE, 1, IntervalUnitType.HOUR);

    @TempDir
    Path dir;

    @Test
    void storesCountedValuesAndPagesTheLog() throws SQLException {
        DataSource milter = TestDatabases.milter(dir.resolve("milter.db"));
        var storage = new SqliteThresholdStorage(milter);
        // Two counts for the same id, at 1_000 and 1_010, load back as a single entry holding both
        // values in order.
        storage.counted(new ThresholdEntries(), "ann", 1_000, ONE_HOUR);
        storage.counted(new ThresholdEntries(), "ann", 1_010, ONE_HOUR);

        var entry = storage.load().getFirst();
        assertThat(entry.getId()).isEqualTo("ann");
        assertThat(entry.getIntervalUnitType()).isEqualTo(IntervalUnitType.HOUR);
        assertThat(entry.getValues()).containsExactly(1_000L, 1_010L);

        var reader = new ThresholdLogReader(milter);
        // Starting from cursor 0 with an empty log id and a page size of 1 returns only the first
        // value. It also reports that more remain and returns the log id to pass back on the next
        // call together with the cursor.
        var first = reader.after(0, 1, "");
        assertThat(first.values()).containsExactly(new ThresholdValue(1, "ann", 1_000, 3_600));
        assertThat(first.more()).isTrue();
        assertThat(first.log()).isNotBlank();
        var rest = reader.after(first.cursor(), 10, first.log());
        assertThat(rest.values()).extracting(ThresholdValue::value).containsExactly(1_010L);
        assertThat(rest.more()).isFalse();
        // a cursor of another log starts again at the beginning
        assertThat(reader.after(rest.cursor(), 10, "other").values()).hasSize(2);
    }

    @Test
    void countsTheValuesOfOtherNodes() throws SQLException {
        DataSource node = TestDatabases.master(dir.resolve("node.db"));
        // The writer is called with 2_000. The repeated n1 value is stored once, and n2's value at
        // 100 with interval 60 (ending at 160, before 2_000) is not kept. That leaves 2 stored
        // values: 1_000 from n1 and 1_500 from n2.
        int stored = new RemoteThresholdValuesWriter(node).store(List.of(
                new RemoteThresholdValue("n1", new ThresholdValue(1, "ann", 1_000, 3_600)),
                new RemoteThresholdValue("n1", new ThresholdValue(1, "ann", 1_000, 3_600)),
                new RemoteThresholdValue("n2", new ThresholdValue(7, "ann", 1_500, 3_600)),
                new RemoteThresholdValue("n2", new ThresholdValue(8, "ann", 100, 60))), 2_000);

        assertThat(stored).isEqualTo(2);
        var counts = new SqliteRemoteThresholdCounts(node, 5_000);
        // The count includes only values later than the given time. At 999 both 1_000 and 1_500
        // count; at 1_000 only 1_500 does.
        assertThat(counts.count("ann", 999)).isEqualTo(2);
        assertThat(counts.count("ann", 1_000)).isEqualTo(1);
        assertThat(counts.count("bob", 0)).isZero();
    }
}
