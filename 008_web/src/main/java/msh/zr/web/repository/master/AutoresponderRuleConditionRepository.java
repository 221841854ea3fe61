/*
 * Spring Data derives each query from its method name, splitting one rule's condition rows by the
 * exception flag.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.AutoresponderRuleConditionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutoresponderRuleConditionRepository extends JpaRepository<AutoresponderRuleConditionEntity, String> {
    List<AutoresponderRuleConditionEntity> findAllByRuleIdAndExceptionOrderBySortOrderAsc(String ruleId, boolean exception);

    /**
     * Declares no transaction of its own, so the caller must supply one.
     */
    void deleteAllByRuleIdAndException(String ruleId, boolean exception);
}
