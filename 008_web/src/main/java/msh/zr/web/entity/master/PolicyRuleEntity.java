/*
 * Maps one row of policy_rules to a Lombok data class, so equals, hashCode and toString cover
 * every column here. groupId holds a PolicyRuleGroupEntity id as a plain string, not as a JPA
 * relation.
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
 * A policy rule, tied to its group by the plain groupId string; the match modes hold the
 * ConditionMatchMode values.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "policy_rules")
public class PolicyRuleEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "group_id", nullable = false)
    private String groupId;

    @Column(nullable = false)
    private boolean active;

    @Column(nullable = false)
    private String name;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Description and time zone are the only columns here without nullable = false, so either may
     * be null.
     */
    private String description;

    @Column(name = "condition_match_mode", nullable = false)
    private String conditionMatchMode;

    @Column(name = "exception_match_mode", nullable = false)
    private String exceptionMatchMode;

    @Column(name = "always_on", nullable = false)
    private boolean alwaysOn;

    /**
     * The sample settings store a zone id such as Europe/Berlin here.
     */
    @Column(name = "time_zone")
    private String timeZone;

    @Column(name = "next_if_applied", nullable = false)
    private boolean nextIfApplied;

    @Column(name = "next_if_not_applied", nullable = false)
    private boolean nextIfNotApplied;
}
