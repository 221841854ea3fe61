/*
 * Maps one row of signature_rule_schedule_entries to a JPA entity, linked to its rule only by
 * ruleId. Lombok generates accessors and constructors.
 */
package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "signature_rule_schedule_entries")
public class SignatureRuleScheduleEntryEntity {

  @Id
  @Column(nullable = false)
  private String id;

  @Column(name = "rule_id", nullable = false)
  private String ruleId;

  @Column(name = "sort_order", nullable = false)
  private int sortOrder;

  /**
   * Dates are stored as plain strings. This class does no parsing or range check, so a dateFrom
   * after dateTo is not rejected here.
   */
  @Column(name = "date_from", nullable = false)
  private String dateFrom;

  @Column(name = "date_to", nullable = false)
  private String dateTo;

  @Column(name = "all_day", nullable = false)
  private boolean allDay;

  /**
   * Nullable, while allDay is not.
   */
  @Column(name = "time_from")
  private String timeFrom;

  @Column(name = "time_to")
  private String timeTo;

  @Column(name = "pattern")
  private String pattern;

  @Column(name = "week_days")
  private String weekDays;
}
