package msh.app.lib.settings.policyrules;

import java.io.Serial;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.ActionDescAdapter;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.NextActionDesc;
import msh.app.lib.policyrules.IPolicyRulesGroup;

/**
 * A group of policy rules. The root group holds the groups, and each group its rules; nextAction
 * tells whether the following groups are still tried.
 */
@Getter
@Setter
public class PolicyRulesGroup extends ActionDescAdapter implements IPolicyRulesGroup {

	@Serial
	private static final long serialVersionUID = 2904775120539188270L;

	private final String name;

	private String id;

	private boolean active = true;

	private NextActionDesc nextAction = new NextActionDesc(true, true);

	private ActionDescCollection actions = new ActionDescCollection();

	public PolicyRulesGroup() {
		this("");
	}

	public PolicyRulesGroup(String name) {
		this.name = name;
	}

	@Override
	public String getActionName() {
		return name;
	}
}
