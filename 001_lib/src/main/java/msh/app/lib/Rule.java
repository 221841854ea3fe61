package msh.app.lib;

import java.io.Serial;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.desc.ActionDescAdapter;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.NextActionDesc;
import msh.app.lib.req.ReqDescCollection;
import msh.app.lib.req.desc.SchedulerReqDesc;

/**
 * One rule: when it is active, in its schedule, its conditions match and no exception matches, its
 * actions run; nextAction tells whether the following rules are still tried.
 */
@Getter
@Setter
public class Rule extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = -6904217420853718437L;

	private final String name;

	private String id;

	private boolean active = true;

	private String actionDescription;

	private ReqDescCollection conditions;

	private ReqDescCollection exceptions;

	private ActionDescCollection actions = new ActionDescCollection();

	private NextActionDesc nextAction = new NextActionDesc(true, true);

	private SchedulerReqDesc scheduler;

	public Rule(String name) {
		this.name = name;
	}

	@Override
	public String getActionName() {
		return name;
	}
}
