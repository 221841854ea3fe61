/*
 * Maps one row of the autoresponder_rule_schedule_entries table to a mutable JPA entity, with
 * Lombok generating accessors, equals/hashCode, toString and both constructors. Each entry is tied
 * to its rule only through the plain ruleId string, not a JPA relation, so no join or cascade is
 * defined here.
 */
package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "autoresponder_rule_schedule_entries")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AutoresponderRuleScheduleEntryEntity {

    /**
     * The id has no generator, so it must be assigned before the entity is persisted.
     */
    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "rule_id", nullable = false)
    private String ruleId;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Dates, times, pattern and week days are plain string columns, so the mapping checks none of
     * their formats.
     */
    @Column(name = "date_from", nullable = false)
    private String dateFrom;

    @Column(name = "date_to", nullable = false)
    private String dateTo;

    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    @Column(name = "time_from")
    private String timeFrom;

    @Column(name = "time_to")
    private String timeTo;

    @Column(name = "pattern")
    private String pattern;

    @Column(name = "week_days")
    private String weekDays;
}
