package msh.app.lib.disclaimerrules;

import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.req.desc.DisclaimerNoDuplicatesDesc;

/**
 * One disclaimer rule; the duplicate check can skip it when the message already holds the
 * disclaimer.
 */
public interface IDisclaimerRule extends IActionDesc {
	DisclaimerNoDuplicatesDesc getDisclaimerNoDuplicates();
}
