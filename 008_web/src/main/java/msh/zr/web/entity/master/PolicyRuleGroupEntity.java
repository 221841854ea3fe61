/*
 * Maps one row of policy_rule_groups. It carries the same active, sort order and two next flags as
 * a rule, but has no collection of rules, so loading a group never loads its rules.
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
 * A policy rule group; its rules point to it only through their groupId string.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "policy_rule_groups")
public class PolicyRuleGroupEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(nullable = false)
    private boolean active;

    @Column(nullable = false)
    private String name;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    @Column(name = "next_if_applied", nullable = false)
    private boolean nextIfApplied;

    @Column(name = "next_if_not_applied", nullable = false)
    private boolean nextIfNotApplied;
}
