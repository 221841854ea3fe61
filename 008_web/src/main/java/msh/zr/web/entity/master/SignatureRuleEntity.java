/*
 * Maps one row of signature_rules to a JPA entity. Condition and schedule entry rows refer to its
 * id through their ruleId field, and Lombok generates accessors, equals/hashCode and constructors.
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
@Table(name = "signature_rules")
public class SignatureRuleEntity {

  /**
   * There is no generated-value strategy, so the caller must set the id before persisting.
   */
  @Id
  @Column(nullable = false)
  private String id;

  @Column(nullable = false)
  private boolean active;

  @Column(nullable = false)
  private String name;

  @Column
  private String description;

  @Column(name = "sort_order", nullable = false)
  private int sortOrder;

  /**
   * Nullable, so a rule may have no template.
   */
  @Column(name = "template_id")
  private String templateId;

  @Column(name = "condition_match_mode", nullable = false)
  private String conditionMatchMode;

  @Column(name = "exception_match_mode", nullable = false)
  private String exceptionMatchMode;

  @Column(name = "always_on", nullable = false)
  private boolean alwaysOn;

  @Column(name = "time_zone")
  private String timeZone;

  @Column(name = "position_type", nullable = false)
  private String positionType;

  @Column(name = "position_value")
  private String positionValue;
}
