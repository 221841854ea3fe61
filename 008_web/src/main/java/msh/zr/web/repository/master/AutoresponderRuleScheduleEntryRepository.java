/*
 * Reads one rule's schedule entries in sort order and removes all of them, loading each entity
 * before deleting it.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.AutoresponderRuleScheduleEntryEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutoresponderRuleScheduleEntryRepository extends JpaRepository<AutoresponderRuleScheduleEntryEntity, String> {
    List<AutoresponderRuleScheduleEntryEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    void deleteAllByRuleId(String ruleId);
}
