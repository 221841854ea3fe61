/*
 * A tree node for the rules processing settings that hands almost all of its work to one
 * RulesProcessingPanel built in its constructor. The label, icon, tooltip and settings access all
 * read from or write to that panel. The icon and tooltip are worked out again on every call using
 * the current time, so they can change without any edit.
 */
package msh.app.lib.ui.panel.content.rulesprocessing;

import java.time.ZonedDateTime;

import javax.swing.Icon;

import msh.app.lib.settings.RulesProcessingConfig;
import msh.app.lib.settings.RulesProcessingStatus;
import msh.lib.base.ac.iface.IAccessControl;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IServerDesc;
import msh.lib.ui.MshIcon;
import msh.lib.ui.panel.iface.IContentPanel;
import msh.lib.ui.tree.MshTreeNode;

/**
 * Tree node showing the {@link RulesProcessingPanel}. The node shows the suspended icon while any
 * rules processing is suspended, and a warning as tooltip.
 */
public class RulesProcessingNode extends MshTreeNode {

    private static final long serialVersionUID = -4153085377412970925L;

    /**
     * Owned by the node; dispose passes through to it.
     */
    private final RulesProcessingPanel panel;

    public RulesProcessingNode(IContext context, IServerDesc serverDesc, RulesProcessingConfig config,
            IAccessControl accessControl, Runnable onStateChanged) {
        panel = new RulesProcessingPanel(context, serverDesc, config, accessControl, onStateChanged);
    }

    @Override
    public String toString() {
        return panel.getTitle();
    }

    @Override
    public IContentPanel getContentPanel() {
        return panel;
    }

    @Override
    public Icon getIcon() {
        // Switches to the suspended icon while any processing is off at the moment of the call.
        return panel.isSuspended() ? MshIcon.RULES_PROCESSING_SUSPENDED : MshIcon.RULES_PROCESSING;
    }

    @Override
    public String getTooltip() {
        // Returns null when there is no warning, so no tooltip is shown then.
        return RulesProcessingStatus.warning(panel.getSettings(), ZonedDateTime.now()).orElse(null);
    }

    public RulesProcessingConfig getSettings() {
        return panel.getSettings();
    }

    public void setSettings(RulesProcessingConfig config) {
        panel.setSettings(config);
    }

    public void dispose() {
        panel.dispose();
    }
}
