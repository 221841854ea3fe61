package msh.app.lib.ui.panel.content.rulesprocessing;

import msh.app.lib.settings.RulesProcessingConfig;
import msh.lib.base.dispatcher.iface.IDispatchCmd;

/**
 * Published for every change of the rules processing switches so listeners can reflect it on the fly.
 */
public record CmdRulesProcessingChanged(RulesProcessingConfig config) implements IDispatchCmd {
}
