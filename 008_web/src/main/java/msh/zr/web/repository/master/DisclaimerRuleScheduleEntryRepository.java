/*
 * Fetches one rule's schedule entries in sort order; the delete declares no transaction here, so
 * callers must run it inside one.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.DisclaimerRuleScheduleEntryEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DisclaimerRuleScheduleEntryRepository extends JpaRepository<DisclaimerRuleScheduleEntryEntity, String> {
    List<DisclaimerRuleScheduleEntryEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    void deleteAllByRuleId(String ruleId);
}
