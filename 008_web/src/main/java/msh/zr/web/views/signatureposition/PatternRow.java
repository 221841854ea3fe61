package msh.zr.web.views.signatureposition;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One separator pattern row of the signature position screen. Equality and hash code use only
 * id, so two rows with the same pattern text stay apart.
 */
@Data
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class PatternRow {

    private String id;
    private String value;
}
