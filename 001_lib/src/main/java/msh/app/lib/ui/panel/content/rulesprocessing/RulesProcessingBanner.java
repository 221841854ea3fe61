/*
 * Shows a one-line notice while rules of one type are not being processed, and hides it otherwise.
 * The constructor styles the panel, shows the state of the given config and registers the banner
 * with the command dispatcher. After that, each CmdRulesProcessingChanged command runs the same
 * show step with the new config. dispose must be called when the banner goes away so the
 * dispatcher stops updating it.
 */
package msh.app.lib.ui.panel.content.rulesprocessing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.time.ZonedDateTime;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import msh.app.lib.settings.RuleType;
import msh.app.lib.settings.RulesProcessingConfig;
import msh.lib.base.dispatcher.CommandsDispatcher;
import msh.lib.base.dispatcher.iface.IDispatchCmd;
import msh.lib.base.dispatcher.iface.IDispatchListener;
import msh.lib.base.iface.IDisposable;
import msh.lib.ui.MshIcon;

/**
 * Thin banner telling that rules of one type are not processed, so the switch off stays visible
 * while working on that particular content.
 * It reacts to a {@link CmdRulesProcessingChanged} command and is visible only while the
 * given rule type is suspended.
 */
public class RulesProcessingBanner extends JPanel implements IDispatchListener, IDisposable {

    private static final Color BACKGROUND = new Color(255, 248, 220);
    private static final Color BORDER = new Color(240, 180, 0);
    private static final Color TEXT = new Color(0x5C, 0x44, 0x00);

    /**
     * Fixed for the banner's lifetime; visibility and wording are worked out for this type only.
     */
    private final RuleType ruleType;
    private final JLabel wndLabelMessage = new JLabel();

    public RulesProcessingBanner(RuleType ruleType, RulesProcessingConfig config) {
        super(new BorderLayout());
        this.ruleType = ruleType;
        setBackground(BACKGROUND);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        wndLabelMessage.setForeground(TEXT);
        wndLabelMessage.setIcon(MshIcon.RULES_PROCESSING_SUSPENDED);
        add(wndLabelMessage, BorderLayout.CENTER);
        // Called before registering, so the banner is correct at once and does not wait for the
        // first change command.
        show(config);
        CommandsDispatcher.getInstance().registerHandler(this);
    }

    @Override
    public void invoke(IDispatchCmd cmd) {
        // Every other dispatched command is ignored.
        if (cmd instanceof CmdRulesProcessingChanged) {
            show(((CmdRulesProcessingChanged) cmd).config());
        }
    }

    @Override
    public void dispose() {
        CommandsDispatcher.getInstance().unregisterHandler(this);
    }

    private void show(RulesProcessingConfig config) {
        // Checked against the current time, so the answer depends on this type's own switch, the
        // global switch and the moment of the call.
        boolean suspended = !config.isEnabled(ruleType, ZonedDateTime.now());
        // When processing as a whole is on, the text names this rule type in lower case; when the
        // global switch is off, it shows the general message.
        wndLabelMessage.setText(config.isEnabled()
                ? "Processing of %s is suspended - see the Rules Processing node."
                        .formatted(ruleType.getDisplayName().toLowerCase())
                : "Rules processing is suspended - see the Rules Processing node.");
        setVisible(suspended);
        // Needed because showing or hiding the banner changes the layout of the container around
        // it.
        revalidate();
    }
}
