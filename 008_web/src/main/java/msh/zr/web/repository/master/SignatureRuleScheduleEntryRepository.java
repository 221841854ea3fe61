/*
 * Reads a rule's schedule entries in sort order; the delete loads each matching entity and then
 * removes it on its own.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.SignatureRuleScheduleEntryEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SignatureRuleScheduleEntryRepository extends JpaRepository<SignatureRuleScheduleEntryEntity, String> {
    List<SignatureRuleScheduleEntryEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    void deleteAllByRuleId(String ruleId);
}
