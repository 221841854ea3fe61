package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JSON payload of one policy rule action; keyed by the action id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "policy_rule_action_details")
public class PolicyRuleActionDetailsEntity {

    @Id
    @Column(name = "action_id", nullable = false)
    private String actionId;

    @Column(nullable = false)
    private String type;

    @Column(nullable = false)
    private String payload;
}
