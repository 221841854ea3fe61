/*
 * Lists every domain attributes row sorted by name ascending, on top of the inherited CRUD.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.DomainAttributesEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DomainAttributesRepository extends JpaRepository<DomainAttributesEntity, String> {
    List<DomainAttributesEntity> findAllByOrderByNameAsc();
}
