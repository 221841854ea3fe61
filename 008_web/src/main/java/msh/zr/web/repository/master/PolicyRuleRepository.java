/*
 * Rules belong to a group: list them in sort order, count all of them or only those with a given
 * active value, or delete all of the group's rules.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.PolicyRuleEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleRepository extends JpaRepository<PolicyRuleEntity, String> {
    List<PolicyRuleEntity> findAllByGroupIdOrderBySortOrderAsc(String groupId);

    void deleteAllByGroupId(String groupId);

    long countByGroupId(String groupId);

    long countByGroupIdAndActive(String groupId, boolean active);
}
