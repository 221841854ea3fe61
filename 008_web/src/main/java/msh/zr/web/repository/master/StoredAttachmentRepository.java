/*
 * Lists all stored attachment records sorted by name ascending, besides the inherited CRUD.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.StoredAttachmentEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StoredAttachmentRepository extends JpaRepository<StoredAttachmentEntity, String> {
    List<StoredAttachmentEntity> findAllByOrderByNameAsc();
}
