/*
 * Loads one rule's header rows in ascending sort order and deletes them all by rule id, using
 * queries derived from the method names.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.AutoresponderRuleHeaderEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutoresponderRuleHeaderRepository extends JpaRepository<AutoresponderRuleHeaderEntity, String> {
    List<AutoresponderRuleHeaderEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    void deleteAllByRuleId(String ruleId);
}
