/*
 * A mutable row model for one signature rule, with Lombok-generated accessors and an
 * equals/hashCode based only on id, so list lookups match rules by id.
 */
package msh.zr.web.views.signaturerules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import msh.zr.web.views.policyrules.ConditionMatchMode;

@Data
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class SignatureRuleItem {

	private String id;
	private boolean active;
	private String name;
	private String description;
	private String templateId;
	private ConditionMatchMode conditionMatchMode;
	private ConditionMatchMode exceptionMatchMode;
	private boolean alwaysOn;
	private String timeZone;
	private SignaturePosition position;
}
