package msh.app.lib.disclaimerrules;

import msh.app.lib.action.iface.IActionDesc;

/**
 * The disclaimer rules; each rule's one action adds its disclaimer.
 */
public interface IDisclaimerRules extends IActionDesc {
}
