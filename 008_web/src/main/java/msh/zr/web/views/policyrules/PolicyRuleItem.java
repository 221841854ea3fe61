/*
 * Mutable policy rule record linked to a group through groupId, with separate match modes for
 * conditions and exceptions; equality and hash compare only id.
 */
package msh.zr.web.views.policyrules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class PolicyRuleItem {
    private String id;
    private boolean active;
    private String name;
    private String groupId;
    private String description;
    private ConditionMatchMode conditionMatchMode;
    private ConditionMatchMode exceptionMatchMode;
    private boolean alwaysOn;
    private String timeZone;
    private boolean nextIfApplied;
    private boolean nextIfNotApplied;
}
