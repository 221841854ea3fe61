/*
 * Maps one row of policy_rule_conditions through JPA; Lombok generates accessors, all-field
 * equality, toString and both constructors.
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
@Table(name = "policy_rule_conditions")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleConditionEntity {

	@Id
	@Column(nullable = false)
	private String id;

	/**
	 * The owning rule is a plain string key with no JPA association, so conditions must be queried
	 * by this value.
	 */
	@Column(name = "rule_id", nullable = false)
	private String ruleId;

	@Column(name = "condition_type", nullable = false)
	private String conditionType;

	@Column(name = "sort_order", nullable = false)
	private int sortOrder;

	/**
	 * The Java field is named exception but maps to the is_exception column; Lombok gives this
	 * primitive boolean isException() and setException().
	 */
	@Column(name = "is_exception", nullable = false)
	private boolean exception;
}
