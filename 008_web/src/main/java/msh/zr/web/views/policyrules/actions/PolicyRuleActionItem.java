package msh.zr.web.views.policyrules.actions;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;

/**
 * One action row of a policy rule form. Equality and hash code use only id, so an item stays
 * found in the grid's selection while its data is edited in place.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class PolicyRuleActionItem {

	private String id;
	private PolicyRuleActionType actionType;
	/** Typed action details; {@code null} when they were not loaded. */
	private PolicyRuleActionData data;

	/** Text of the grid row: the data's display name, or the type label without data. */
	public String getDisplayName() {
		return Objects.isNull(data) ? actionType.getLabel() : data.getDisplayName();
	}
}
