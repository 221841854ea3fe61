/*
 * Reads or deletes a rule's conditions for one exception value, so ordinary conditions and
 * exceptions are handled separately.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.DisclaimerRuleConditionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DisclaimerRuleConditionRepository extends JpaRepository<DisclaimerRuleConditionEntity, String> {
    List<DisclaimerRuleConditionEntity> findAllByRuleIdAndExceptionOrderBySortOrderAsc(String ruleId, boolean exception);

    void deleteAllByRuleIdAndException(String ruleId, boolean exception);
}
