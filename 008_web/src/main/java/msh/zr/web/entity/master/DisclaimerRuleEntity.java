/*
 * Maps one row of the disclaimer_rules table to a JPA entity, with Lombok generating accessors,
 * equals, hashCode and toString. It carries data only, with no validation, relationships or logic,
 * so the meaning of the mode, position and sensitivity values is decided by whatever code reads
 * them.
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
 * The all-arguments constructor takes the fields in declaration order, so reordering or inserting
 * a field changes its parameter list for every caller.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "disclaimer_rules")
public class DisclaimerRuleEntity {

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

    @Column(name = "template_id")
    private String templateId;

    @Column(name = "position", nullable = false)
    private String position;

    @Column(name = "condition_match_mode", nullable = false)
    private String conditionMatchMode;

    @Column(name = "exception_match_mode", nullable = false)
    private String exceptionMatchMode;

    @Column(name = "always_on", nullable = false)
    private boolean alwaysOn;

    @Column(name = "time_zone")
    private String timeZone;

    @Column(name = "no_duplicates_enabled", nullable = false)
    private boolean noDuplicatesEnabled;

    @Column(name = "no_duplicates_sensitivity", nullable = false)
    private int noDuplicatesSensitivity;
}
