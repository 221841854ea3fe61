package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JSON payload of one condition, of any of the four rule kinds; keyed by the condition id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "policy_rule_condition_details")
public class PolicyRuleConditionDetailsEntity {

    @Id
    @Column(name = "condition_id", nullable = false)
    private String conditionId;

    @Column(nullable = false)
    private String type;

    @Column(nullable = false)
    private String payload;
}
