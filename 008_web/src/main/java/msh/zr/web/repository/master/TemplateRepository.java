/*
 * Returns every template in ascending sort order, plus the inherited CRUD.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.TemplateEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TemplateRepository extends JpaRepository<TemplateEntity, String> {
    List<TemplateEntity> findAllByOrderBySortOrderAsc();
}
