package msh.zr.store.backup;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * What an import landed, per section.
 */
@Getter
public class ImportReport {

    /** Rows inserted, per section. */
    private final Map<BackupSection, Integer> counts = new EnumMap<>(BackupSection.class);

    /** Human notes beyond the counts. */
    private final List<String> notes = new ArrayList<>();

    /**
     * Records how many rows a section landed.
     *
     * @param section the section
     * @param howMany the rows inserted
     */
    void counted(final BackupSection section, final int howMany) {
        // Repeated calls for one section add up, so counting 3 rows and then 2 rows reports 5.
        this.counts.merge(section, howMany, Integer::sum);
    }

    /**
     * Records a note once.
     *
     * @param note the note
     */
    void note(final String note) {
        // Duplicate notes are kept out by a linear scan, and the first-recorded order is kept.
        if (!this.notes.contains(note)) {
            this.notes.add(note);
        }
    }

    /**
     * A plain-text summary: one line per section, then the notes.
     *
     * @return the report text
     */
    public String describe() {
        final StringBuilder text = new StringBuilder();
        // The EnumMap walks sections in declaration order, not recording order. A section that was
        // never counted prints no line at all.
        this.counts.forEach((section, howMany) -> text.append(section.getLabel()).append(": ").append(howMany)
                .append(System.lineSeparator()));
        if (!this.notes.isEmpty()) {
            text.append(System.lineSeparator());
            this.notes.forEach(note -> text.append("- ").append(note).append(System.lineSeparator()));
        }
        return text.toString();
    }
}
