/*
 * Detail rows are selected by type or by owning action ids; deleteAllByActionIdIn clears the
 * details of many actions in one call.
 */
package msh.zr.web.repository.master;

import java.util.Collection;
import java.util.List;

import msh.zr.web.entity.master.PolicyRuleActionDetailsEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleActionDetailsRepository extends JpaRepository<PolicyRuleActionDetailsEntity, String> {
    List<PolicyRuleActionDetailsEntity> findAllByType(String type);

    void deleteAllByActionIdIn(Collection<String> actionIds);

    void deleteAllByType(String type);
}
