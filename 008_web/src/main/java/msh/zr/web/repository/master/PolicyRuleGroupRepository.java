/*
 * Returns every policy rule group in ascending sort order.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.PolicyRuleGroupEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleGroupRepository extends JpaRepository<PolicyRuleGroupEntity, String> {
    List<PolicyRuleGroupEntity> findAllByOrderBySortOrderAsc();
}
