/*
 * Lists all signature rules in ascending sort order through a query derived from the method name.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.SignatureRuleEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SignatureRuleRepository extends JpaRepository<SignatureRuleEntity, String> {
    List<SignatureRuleEntity> findAllByOrderBySortOrderAsc();
}
