package msh.app.lib.signaturerules;

import msh.app.lib.action.iface.IActionDesc;

/**
 * The signature rules; each rule's one action adds its signature.
 */
public interface ISignatureRules extends IActionDesc {
}
