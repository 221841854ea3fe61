package msh.zr.web.views.policyrules;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;

/**
 * One condition or exception row of a rule form. Shared by the policy, signature, disclaimer and
 * autoresponder rules. Equality and hash code use only id, so an item stays found in the grid's
 * selection while its data is edited in place.
 */
@Data
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class PolicyRuleConditionItem {

	private String id;
	private PolicyRuleConditionType conditionType;
	/** Typed condition details; {@code null} when they were not loaded. */
	private PolicyRuleConditionData data;

	/** Text of the grid row: the data's display name, or the type label without data. */
	public String getDisplayName() {
		return Objects.isNull(data) ? conditionType.getLabel() : data.getDisplayName();
	}
}
