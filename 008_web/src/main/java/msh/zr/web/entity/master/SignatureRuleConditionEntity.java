/*
 * Maps one row of signature_rule_conditions to a JPA entity, with Lombok-generated accessors and
 * constructors.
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
@Table(name = "signature_rule_conditions")
public class SignatureRuleConditionEntity {

  @Id
  @Column(nullable = false)
  private String id;

  /**
   * Plain string, not a JPA association, so conditions are not fetched or deleted with their rule.
   */
  @Column(name = "rule_id", nullable = false)
  private String ruleId;

  @Column(name = "condition_type", nullable = false)
  private String conditionType;

  @Column(name = "sort_order", nullable = false)
  private int sortOrder;

  /**
   * Lombok exposes this as isException/setException.
   */
  @Column(name = "is_exception", nullable = false)
  private boolean exception;
}
