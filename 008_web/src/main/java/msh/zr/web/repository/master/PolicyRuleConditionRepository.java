/*
 * Reads or deletes a rule's conditions either all together or for one exception value, with reads
 * ordered by sort order.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.PolicyRuleConditionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleConditionRepository extends JpaRepository<PolicyRuleConditionEntity, String> {
    List<PolicyRuleConditionEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    List<PolicyRuleConditionEntity> findAllByRuleIdAndExceptionOrderBySortOrderAsc(String ruleId, boolean exception);

    /**
     * Removes both exception and non-exception rows.
     */
    void deleteAllByRuleId(String ruleId);

    void deleteAllByRuleIdAndException(String ruleId, boolean exception);
}
