package msh.zr.web.entity.master;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One pattern that places a signature, of the kind "HTML" or "PLAIN"; the patterns of a kind are
 * replaced as a set.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "signature_position_patterns")
public class SignaturePositionPatternEntity {

    @Id
    @Column(nullable = false)
    private String id;

    @Column(nullable = false)
    private String kind;

    @Column(nullable = false)
    private String pattern;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;
}
