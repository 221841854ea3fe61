/*
 * Lists every rule by ascending sort order; rows with equal sort order come back in no defined
 * order.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.AutoresponderRuleEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutoresponderRuleRepository extends JpaRepository<AutoresponderRuleEntity, String> {
    List<AutoresponderRuleEntity> findAllByOrderBySortOrderAsc();
}
