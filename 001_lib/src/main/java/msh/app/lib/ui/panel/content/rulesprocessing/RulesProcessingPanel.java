/*
 * Edits the rules processing settings through one column of Swing controls built in the
 * constructor. setSettings copies a config into the controls, with the initialized flag cleared so
 * that listener events fired while loading are ignored. Each later user edit goes through
 * onChanged. That method writes the controls back into the same config object with apply, updates
 * which controls are enabled and the status labels, marks the server dirty, broadcasts the change
 * and runs the callback. getSettings returns that same mutable instance, so callers see edits as
 * soon as they are made.
 */
package msh.app.lib.ui.panel.content.rulesprocessing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import msh.app.lib.settings.RuleType;
import msh.app.lib.settings.RulesProcessingConfig;
import msh.app.lib.settings.RulesProcessingStatus;
import msh.app.lib.ui.commands.CmdDirty;
import msh.lib.base.ac.iface.IAccessControl;
import msh.lib.base.dispatcher.CommandsDispatcher;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IServerDesc;
import msh.lib.base.iface.IUIMessageHandler;
import msh.lib.base.iface.IUserCredentials;
import msh.lib.ui.ContentPanelInfo;
import msh.lib.ui.ContentPanelState;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;
import msh.lib.ui.panel.AbstractContentPanel;

/**
 * Configuration of the rules processing switches: whether rules are processed at all and,
 * independently, per rule type. A switch off can be lifted automatically at a chosen date and
 * time, and carries a note why.
 * The panel edits the model in place.
 */
public class RulesProcessingPanel extends AbstractContentPanel {

    private static final long serialVersionUID = 3316485236417890312L;

    /**
     * Fallback author name returned by changedBy.
     */
    static final String ANONYMOUS = "anonymous";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    private final transient IContext context;
    private final transient IServerDesc serverDesc;
    private final transient IAccessControl accessControl;
    private final transient Runnable onStateChanged;

    /**
     * The instance that apply changes in place; only setSettings replaces it.
     */
    private RulesProcessingConfig config;
    /**
     * False while setSettings loads values. The spinner and the text field fire their listeners
     * when set from code, and without this flag that would count as user edits.
     */
    private boolean initialized = false;

    private final JCheckBox wndCheckBoxProcessRules = new JCheckBox("Process rules");
    private final Map<RuleType, JCheckBox> wndCheckBoxRuleTypes = new EnumMap<>(RuleType.class);
    private final JCheckBox wndCheckBoxSuspendUntil = new JCheckBox("Switch processing back on automatically at");
    /**
     * Has no lower or upper bound and steps one minute at a time; setSettings replaces the
     * starting value.
     */
    private final JSpinner wndSpinnerSuspendUntil = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE));
    private final JTextField wndTextFieldNote = new JTextField(40);
    private final JLabel wndLabelStatus = new JLabel();
    private final JLabel wndLabelLastChange = new JLabel();

    public RulesProcessingPanel(IContext context, IServerDesc serverDesc, RulesProcessingConfig config,
            IAccessControl accessControl, Runnable onStateChanged) {
        super();
        this.context = context;
        this.serverDesc = serverDesc;
        this.accessControl = accessControl;
        this.onStateChanged = onStateChanged;

        setBackground(Color.WHITE);
        setLayout(new BorderLayout());

        JPanel wndPanelContent = new JPanel(new GridBagLayout());
        wndPanelContent.setOpaque(false);
        wndPanelContent.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(wndPanelContent, BorderLayout.NORTH);

        // Goes up by one with each added row, so the rows stack from top to bottom in the order
        // the code adds them.
        int row = 0;

        wndPanelContent.add(wndCheckBoxProcessRules, cell(row++, 0));
        wndPanelContent.add(hint("When off, the milter lets every message through unchanged."), cell(row++, 24));

        {
            // Each type's row comes from its ordinal, so the checkboxes follow enum declaration
            // order. For example, if row is 2 here, ordinal 0 goes to row 2 and ordinal 1 to row
            // 3. The copy is needed because the lambda cannot read row while it is being changed.
            int firstTypeRow = row;
            Arrays.stream(RuleType.values()).forEach(type -> {
                JCheckBox wndCheckBox = new JCheckBox(type.getDisplayName());
                wndCheckBoxRuleTypes.put(type, wndCheckBox);
                wndPanelContent.add(wndCheckBox, cell(firstTypeRow + type.ordinal(), 24));
            });
            // Moves past all the type rows so the next hint goes below them.
            row += RuleType.values().length;
        }
        wndPanelContent.add(hint(
                "The switches keep the Active flag of every rule, so switching back on restores the previous setup."),
                cell(row++, 0));

        wndSpinnerSuspendUntil.setEditor(
                new JSpinner.DateEditor(wndSpinnerSuspendUntil, DATE_TIME_PATTERN));
        wndPanelContent.add(flow(wndCheckBoxSuspendUntil, wndSpinnerSuspendUntil), withTop(cell(row++, 0), 12));
        wndPanelContent.add(flow(new JLabel("Reason:"), wndTextFieldNote), cell(row++, 0));

        wndPanelContent.add(new JSeparator(), withTop(cell(row++, 0), 12));
        wndPanelContent.add(wndLabelStatus, withTop(cell(row++, 0), 6));
        wndPanelContent.add(wndLabelLastChange, cell(row++, 0));

        // These listeners are added before setSettings runs; the initialized flag keeps them quiet
        // until loading is finished.
        wndCheckBoxProcessRules.addActionListener(event -> onChanged());
        wndCheckBoxRuleTypes.values().forEach(wndCheckBox -> wndCheckBox.addActionListener(event -> onChanged()));
        wndCheckBoxSuspendUntil.addActionListener(event -> onChanged());
        wndSpinnerSuspendUntil.addChangeListener(event -> onChanged());
        // Each inserted or removed character is a full change. It applies the settings, marks the
        // server dirty and stamps the author and time again.
        wndTextFieldNote.getDocument().addDocumentListener(new NoteListener());

        // Runs last so that every control and listener already exists.
        setSettings(config);
        setContentPanelInfo(ContentPanelInfo.of(ContentPanelState.NORMAL));
    }

    @Override
    public String getTitle() {
        return "Rules Processing";
    }

    @Override
    public OnlineHelpUrl getHelpUrl() {
        return OnlineHelpUrl.RULES_PROCESSING_PANEL;
    }

    @Override
    public void update() {
        refreshStatus();
    }

    public RulesProcessingConfig getSettings() {
        return config;
    }

    public void setSettings(RulesProcessingConfig config) {
        // A null config is replaced by the all-enabled default, so config is never null
        // afterwards.
        this.config = Optional.ofNullable(config).orElseGet(RulesProcessingConfig::allEnabled);
        initialized = false;
        wndCheckBoxProcessRules.setSelected(this.config.isEnabled());
        wndCheckBoxRuleTypes.forEach((type, wndCheckBox) -> wndCheckBox.setSelected(type.isSwitchedOn(this.config)));
        wndCheckBoxSuspendUntil.setSelected(this.config.getSuspendedUntil().isPresent());
        // With no deadline set, the spinner offers the next hour, rounded down to the minute, as
        // the value to use once the checkbox is ticked.
        wndSpinnerSuspendUntil.setValue(Date.from(
                this.config.getSuspendedUntil().orElseGet(RulesProcessingPanel::inOneHour).toInstant()));
        wndTextFieldNote.setText(this.config.getNote().orElse(""));
        initialized = true;
        updateControlsState();
        refreshStatus();
    }

    /** {@code true} when any rules processing is switched off right now. */
    public boolean isSuspended() {
        // Uses the current time on each call, so a deadline that has passed changes the answer
        // without any edit.
        return config.isAnySuspended(ZonedDateTime.now());
    }

    private static ZonedDateTime inOneHour() {
        // For example, at 14:37:52 this gives 15:37:00 in the system zone.
        return ZonedDateTime.now().plusHours(1).truncatedTo(ChronoUnit.MINUTES);
    }

    private void onChanged() {
        if (!initialized) {
            return;
        }
        try {
            // Runs first so the status labels, the control states and both commands all see the
            // model with this edit applied. The change command carries the live config instance.
            // An exception at any step skips the steps after it.
            apply();
            updateControlsState();
            refreshStatus();
            CommandsDispatcher.getInstance().sendCommand(new CmdDirty(serverDesc));
            CommandsDispatcher.getInstance().sendCommand(new CmdRulesProcessingChanged(config));
            onStateChanged.run();
        } catch (Exception ex) {
            showException(ex);
        }
    }

    /** Pushes the current UI state into the model. */
    public void apply() {
        config.setEnabled(wndCheckBoxProcessRules.isSelected());
        wndCheckBoxRuleTypes.forEach((type, wndCheckBox) -> type.switchOn(config, wndCheckBox.isSelected()));
        // The deadline is kept only when its checkbox is ticked and something is switched off;
        // otherwise it is set to null. isAllSwitchedOn reads the switches set just above, so
        // switching everything back on also drops the deadline.
        config.setSuspendedUntil(wndCheckBoxSuspendUntil.isSelected() && !config.isAllSwitchedOn()
                ? ZonedDateTime.ofInstant(((Date) wndSpinnerSuspendUntil.getValue()).toInstant(),
                        ZoneId.systemDefault())
                : null);
        // Leading and trailing spaces are removed; a note of only spaces becomes an empty string,
        // not null.
        config.setNote(wndTextFieldNote.getText().strip());
        // a switch change is attributed to the user who made it
        config.setChangedBy(currentUser());
        // Stamped on every apply, including changes to the note only, and kept to whole seconds.
        config.setChangedAt(ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS));
    }

    /** The login of the connected user, or {@link #ANONYMOUS} when access control is off or there is no login. */
    private String currentUser() {
        return changedBy(accessControl, serverDesc);
    }

    /**
     * Falls back to ANONYMOUS when access control is missing or disabled, or when the server
     * description, credentials or login is missing or blank after stripping. For example, a login
     * of "  admin " is stored as "admin".
     */
    static String changedBy(IAccessControl accessControl, IServerDesc serverDesc) {
        return Optional.ofNullable(accessControl).filter(IAccessControl::isEnabled)
                .flatMap(ac -> Optional.ofNullable(serverDesc))
                .map(IServerDesc::getUserCredentials)
                .map(IUserCredentials::getLogin)
                .map(String::strip)
                .filter(login -> !login.isEmpty())
                .orElse(ANONYMOUS);
    }

    private void updateControlsState() {
        boolean processRules = wndCheckBoxProcessRules.isSelected();
        // While the global switch is off, the type checkboxes are greyed out but keep their ticks.
        wndCheckBoxRuleTypes.values().forEach(wndCheckBox -> wndCheckBox.setEnabled(processRules));

        // Taken from the model rather than from the checkboxes, so this must run after apply.
        boolean anythingOff = !config.isAllSwitchedOn();
        wndCheckBoxSuspendUntil.setEnabled(anythingOff);
        // The spinner can be edited only when something is off and the auto switch-on checkbox is
        // ticked.
        wndSpinnerSuspendUntil.setEnabled(anythingOff && wndCheckBoxSuspendUntil.isSelected());
    }

    private void refreshStatus() {
        ZoneId zone = ZoneId.systemDefault();
        wndLabelStatus.setText(RulesProcessingStatus.summary(config, ZonedDateTime.now(), zone));
        // A single space instead of empty text keeps the label's row from collapsing when there is
        // no recorded change.
        wndLabelLastChange.setText(RulesProcessingStatus.lastChange(config, zone).orElse(" "));
    }

    private void showException(Exception ex) {
        // When there is no context or no message handler, the exception is not shown anywhere.
        Optional.ofNullable(context)
                .map(ctx -> ctx.get(IUIMessageHandler.class))
                .filter(Objects::nonNull)
                .map(IUIMessageHandler.class::cast)
                .ifPresent(handler -> handler.showException(ex));
    }

    private static JLabel hint(String text) {
        JLabel wndLabel = new JLabel(text);
        wndLabel.setForeground(Color.GRAY);
        return wndLabel;
    }

    private static JPanel flow(JComponent... components) {
        JPanel wndPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        wndPanel.setOpaque(false);
        Arrays.stream(components).forEach(wndPanel::add);
        return wndPanel;
    }

    /**
     * Single column: each control is anchored left and stretches across the width. indent becomes
     * the left inset.
     */
    private static GridBagConstraints cell(int row, int indent) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(2, indent, 2, 0);
        return constraints;
    }

    private static GridBagConstraints withTop(GridBagConstraints constraints, int top) {
        // Replaces the top gap and keeps the left indent and the bottom gap of 2.
        constraints.insets = new Insets(top, constraints.insets.left, 2, 0);
        return constraints;
    }

    /**
     * All three document events lead to onChanged, so every kind of change to the note text counts
     * as an edit.
     */
    private final class NoteListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent event) {
            onChanged();
        }

        @Override
        public void removeUpdate(DocumentEvent event) {
            onChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent event) {
            onChanged();
        }
    }
}
