/*
 * Returns all disclaimer rules in ascending sort order through a query derived from the method
 * name.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.DisclaimerRuleEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DisclaimerRuleRepository extends JpaRepository<DisclaimerRuleEntity, String> {
    List<DisclaimerRuleEntity> findAllByOrderBySortOrderAsc();
}
