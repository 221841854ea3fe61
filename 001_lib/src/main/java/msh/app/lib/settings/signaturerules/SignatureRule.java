/*
 * Describes a signature rule that stores its template and position. Whenever setTemplate runs, it
 * replaces the action list with one add-signature action made from the template's id, that
 * position and the template's encoding conversion type. Only setTemplate sets the two fields,
 * which keeps them in line with the action.
 */
package msh.app.lib.settings.signaturerules;

import java.io.Serial;

import lombok.Getter;

import msh.app.lib.Rule;
import msh.app.lib.TemplatePosition;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.AddSignatureActionDesc;
import msh.app.lib.req.desc.TemplateReqDesc;

/**
 * A signature rule: its one action adds the signature template at the position.
 */
@Getter
public class SignatureRule extends Rule {

	@Serial
	private static final long serialVersionUID = 5520398764211053812L;

	private TemplateReqDesc template;

	private TemplatePosition position;

	public SignatureRule(String name) {
		super(name);
	}

	public void setTemplate(TemplateReqDesc template, TemplatePosition position) {
		this.template = template;
		this.position = position;
		ActionDescCollection actions = new ActionDescCollection();
		actions.add(new AddSignatureActionDesc(template.getTemplateId(), position, template.getEncodingConvertType()));
		setActions(actions);
	}
}
