package msh.zr.store.backup;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The manifest document of a backup zip. The counts are stored per section key, not per
 * table.
 */
public record BackupManifest(
        String product,
        int formatVersion,
        String applicationVersion,
        int schemaVersion,
        String host,
        String exportedAt,
        List<String> sections,
        Map<String, Integer> counts
) {

    /** The file of the manifest inside the archive. */
    public static final String FILE_NAME = "manifest.json";

    /** The product the archive belongs to. */
    public static final String PRODUCT = "msh-zr";

    /** The layout of the archive this version writes; an archive with a higher format is refused on import. */
    public static final int FORMAT_VERSION = 1;

    /** The sections the backup was taken for; unknown keys are skipped. */
    public Set<BackupSection> backupSections() {
        // Unknown keys are dropped and duplicates collapse, so the set may be smaller than the
        // list.
        return sections.stream()
                .map(BackupSection::byKey)
                .flatMap(Optional::stream)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(BackupSection.class)));
    }

    /** The count recorded for the section, or 0 when none was recorded. */
    public int countOf(BackupSection section) {
        // Counts are kept per section key, so a section that was not exported reads as 0, just
        // like an empty one.
        return counts.getOrDefault(section.getKey(), 0);
    }
}
