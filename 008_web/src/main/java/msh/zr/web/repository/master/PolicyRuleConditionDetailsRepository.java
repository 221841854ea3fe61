/*
 * Unlike the neighbouring repositories, both derived deletes here carry @Transactional, so they
 * can run without a transaction opened by the caller.
 */
package msh.zr.web.repository.master;

import java.util.Collection;

import msh.zr.web.entity.master.PolicyRuleConditionDetailsEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PolicyRuleConditionDetailsRepository extends JpaRepository<PolicyRuleConditionDetailsEntity, String> {
    @Transactional
    void deleteAllByConditionIdIn(Collection<String> conditionIds);

    @Transactional
    void deleteAllByType(String type);
}
