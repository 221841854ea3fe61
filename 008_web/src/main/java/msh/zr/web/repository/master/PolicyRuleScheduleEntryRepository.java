/*
 * Loads a rule's schedule entries by ascending sort order and deletes every entry tied to that
 * rule id.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.PolicyRuleScheduleEntryEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleScheduleEntryRepository extends JpaRepository<PolicyRuleScheduleEntryEntity, String> {
    List<PolicyRuleScheduleEntryEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    void deleteAllByRuleId(String ruleId);
}
