/*
 * Patterns are grouped by a kind string; one kind is read in sort order or cleared by deleting all
 * of its rows.
 */
package msh.zr.web.repository.master;

import java.util.List;

import msh.zr.web.entity.master.SignaturePositionPatternEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SignaturePositionPatternRepository extends JpaRepository<SignaturePositionPatternEntity, String> {
    List<SignaturePositionPatternEntity> findAllByKindOrderBySortOrderAsc(String kind);

    void deleteAllByKind(String kind);
}
