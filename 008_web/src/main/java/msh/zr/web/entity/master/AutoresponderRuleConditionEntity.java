/*
 * Maps a row of autoresponder_rule_conditions to a JPA entity, with Lombok writing the accessors
 * and constructors; the owning rule is linked only by the plain ruleId string, not a JPA
 * relationship.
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
@Entity
@Table(name = "autoresponder_rule_conditions")
@AllArgsConstructor
@NoArgsConstructor
public class AutoresponderRuleConditionEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "rule_id", nullable = false)
    private String ruleId;

    @Column(name = "condition_type", nullable = false)
    private String conditionType;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * For this boolean field Lombok generates isException and setException.
     */
    @Column(name = "is_exception", nullable = false)
    private boolean exception;
}
