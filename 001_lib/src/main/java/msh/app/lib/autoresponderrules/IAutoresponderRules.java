package msh.app.lib.autoresponderrules;

import msh.app.lib.action.iface.IActionDesc;

/**
 * The autoresponder rules; each rule's one action sends its autoreply.
 */
public interface IAutoresponderRules extends IActionDesc {
}
