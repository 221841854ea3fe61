/*
 * Maps one condition row of a disclaimer rule, linked to that rule only by the ruleId string and
 * ordered within it by sortOrder.
 */
package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Because the boolean field is named exception, Lombok generates isException() and setException()
 * for it.
 */
@Entity
@Table(name = "disclaimer_rule_conditions")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DisclaimerRuleConditionEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "rule_id", nullable = false)
    private String ruleId;

    /**
     * conditionType is free text; the mapping does not restrict which values are allowed.
     */
    @Column(name = "condition_type", nullable = false)
    private String conditionType;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /** true = исключение */
    @Column(name = "is_exception", nullable = false)
    private boolean exception;
}
