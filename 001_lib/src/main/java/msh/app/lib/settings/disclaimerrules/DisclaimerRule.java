/*
 * Describes a disclaimer rule that stores its template and position. Each setTemplate call
 * rebuilds the action list from them as one add-disclaimer action. The no-duplicates setting is
 * kept beside these and is not passed into that action.
 */
package msh.app.lib.settings.disclaimerrules;

import java.io.Serial;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.DisclaimerPositionType;
import msh.app.lib.Rule;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.AddDisclaimerActionDesc;
import msh.app.lib.disclaimerrules.IDisclaimerRule;
import msh.app.lib.req.desc.DisclaimerNoDuplicatesDesc;
import msh.app.lib.req.desc.TemplateReqDesc;

/**
 * A disclaimer rule: its one action adds the disclaimer template at the top or the bottom.
 */
@Getter
public class DisclaimerRule extends Rule implements IDisclaimerRule {

	@Serial
	private static final long serialVersionUID = -1193512806358216634L;

	private TemplateReqDesc template;

	private DisclaimerPositionType positionType;

	@Setter
	private DisclaimerNoDuplicatesDesc disclaimerNoDuplicates;

	public DisclaimerRule(String name) {
		super(name);
	}

	public void setTemplate(TemplateReqDesc template, DisclaimerPositionType positionType) {
		this.template = template;
		this.positionType = positionType;
		ActionDescCollection actions = new ActionDescCollection();
		// Only the template's id and encoding conversion type go into the action, not the template
		// itself. A null template fails here with a NullPointerException.
		actions.add(new AddDisclaimerActionDesc(template.getTemplateId(), positionType, template.getEncodingConvertType()));
		setActions(actions);
	}
}
