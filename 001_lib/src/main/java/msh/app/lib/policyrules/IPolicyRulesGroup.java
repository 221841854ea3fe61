package msh.app.lib.policyrules;

import msh.app.lib.action.iface.IActionDesc;

/**
 * The policy rules: a root group whose actions are the groups, each holding its rules.
 */
public interface IPolicyRulesGroup extends IActionDesc {
}
