/*
 * Mutable policy rule group record whose equality and hash use only id, so copies with other field
 * values still match.
 */
package msh.zr.web.views.policyrules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class PolicyRuleGroupItem {
    private String id;
    private boolean active;
    private String name;
    private boolean nextIfApplied;
    private boolean nextIfNotApplied;
}
