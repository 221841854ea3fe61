/*
 * A rule's conditions are read or deleted per exception value, so a call with false never touches
 * exception rows.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.SignatureRuleConditionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SignatureRuleConditionRepository extends JpaRepository<SignatureRuleConditionEntity, String> {
    List<SignatureRuleConditionEntity> findAllByRuleIdAndExceptionOrderBySortOrderAsc(String ruleId, boolean exception);

    void deleteAllByRuleIdAndException(String ruleId, boolean exception);
}
