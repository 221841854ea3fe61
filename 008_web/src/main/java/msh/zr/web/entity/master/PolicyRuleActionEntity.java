/*
 * Maps one row of the policy_rule_actions table through JPA, with Lombok generating getters,
 * setters, all-field equality, toString and both constructors.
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
@Table(name = "policy_rule_actions")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleActionEntity {

	@Id
	@Column(nullable = false)
	private String id;

	/**
	 * The owning rule is held as a plain string column with no JPA association, so loading a rule
	 * does not load its actions.
	 */
	@Column(name = "rule_id", nullable = false)
	private String ruleId;

	@Column(name = "action_type", nullable = false)
	private String actionType;

	/**
	 * A primitive int, so a new entity holds 0 until it is set.
	 */
	@Column(name = "sort_order", nullable = false)
	private int sortOrder;
}
