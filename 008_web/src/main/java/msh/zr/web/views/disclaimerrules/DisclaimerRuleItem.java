/*
 * Mutable grid row for one disclaimer rule; Lombok generates getters, setters, toString, a
 * constructor taking every field in declaration order, and equals and hashCode built from id
 * alone.
 */
package msh.zr.web.views.disclaimerrules;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import msh.app.lib.DisclaimerPositionType;
import msh.zr.web.views.policyrules.ConditionMatchMode;

/**
 * Projection of a disclaimer rule for the grid.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class DisclaimerRuleItem {

	/**
	 * Since equality uses only this id, list lookups such as indexOf find a row by rule id.
	 */
	private String id;
	private boolean active;
	private String name;
	private String description;
	private String templateId;
	private DisclaimerPositionType position;
	private ConditionMatchMode conditionMatchMode;
	private ConditionMatchMode exceptionMatchMode;
	private boolean alwaysOn;
	private String timeZone;
	private boolean noDuplicatesEnabled;
	private int noDuplicatesSensitivity;
}
