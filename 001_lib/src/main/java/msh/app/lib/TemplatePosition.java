package msh.app.lib;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Placement of a signature; the value is the marker text when the type is FIXED.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TemplatePosition implements Serializable {

    @Serial
    private static final long serialVersionUID = 4610372259187351804L;

    private TemplatePositionType type = TemplatePositionType.REGEX;

    private String value = "";
}
