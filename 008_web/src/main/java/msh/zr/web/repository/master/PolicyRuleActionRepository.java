/*
 * Reads a rule's actions in ascending sort order and deletes all actions that belong to a rule.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.PolicyRuleActionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleActionRepository extends JpaRepository<PolicyRuleActionEntity, String> {
    List<PolicyRuleActionEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    void deleteAllByRuleId(String ruleId);
}
