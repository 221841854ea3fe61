/*
 * Maps one dated schedule entry of a policy rule, stored in policy_rule_schedule_entries, through
 * JPA; Lombok generates accessors, all-field equality, toString and both constructors.
 */
package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "policy_rule_schedule_entries")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleScheduleEntryEntity {

	@Id
	@Column(nullable = false)
	private String id;

	@Column(name = "rule_id", nullable = false)
	private String ruleId;

	@Column(name = "sort_order", nullable = false)
	private int sortOrder;

	/**
	 * Dates are Java strings, so any parsing or range check falls to the code that reads them.
	 */
	@Column(name = "date_from", nullable = false)
	private String dateFrom;

	@Column(name = "date_to", nullable = false)
	private String dateTo;

	/**
	 * Lombok names the getter isAllDay() for this primitive boolean.
	 */
	@Column(name = "all_day", nullable = false)
	private boolean allDay;

	/**
	 * Unlike the dates, the time, pattern and week-day columns lack nullable = false and may be
	 * null.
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
