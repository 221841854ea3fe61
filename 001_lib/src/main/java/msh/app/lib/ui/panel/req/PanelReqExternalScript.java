/*
 * Edits an ExternalScriptReqDesc across three tabs: the script and how to run it, what to match
 * on, and what to do on failure. The constructor builds the tabs, loads the description's values,
 * then adds listeners so that edits to the fields checked by problem(), and to the timeout
 * spinner, rerun updateControlsState. That method enables either the exit-code controls or the
 * output controls depending on the selected mode, shows a warning for long timeouts, and enables
 * OK only when problem() finds nothing to report. getDesc copies the controls into a new
 * description.
 */
package msh.app.lib.ui.panel.req;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.Serial;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import msh.app.lib.ComparisonType;
import msh.app.lib.external.ExitCodeMatcher;
import msh.app.lib.external.MessageInput;
import msh.app.lib.external.ScriptMatchOn;
import msh.app.lib.external.ScriptVariables;
import msh.app.lib.req.desc.ExternalScriptReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.ui.DescPanelEvent;
import msh.app.lib.ui.panel.AbstractDescPanel;
import msh.app.lib.ui.panel.VerticalForm;
import msh.lib.base.SearchPatternType;
import msh.lib.base.iface.IContext;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;

/**
 * {@link ExternalScriptReqDesc}: run a script from the server's scripts directory and branch on its
 * exit code or output, optionally saving the result under a name for later use in actions.
 */
public class PanelReqExternalScript extends AbstractDescPanel<IReqDesc> {

    @Serial
    private static final long serialVersionUID = 3309182204716640513L;

    static final String TAB_SCRIPT = "Script";
    static final String TAB_MATCH = "Match";
    static final String TAB_OPTIONS = "Options";
    /**
     * getDesc turns the on-error combo back into a boolean by comparing the selected label with
     * ON_ERROR_MATCH, so these labels must stay distinct.
     */
    static final String ON_ERROR_NO_MATCH = "Do not match";
    static final String ON_ERROR_MATCH = "Match";
    /**
     * The html wrapper makes the label render its text as HTML.
     */
    static final String TIMEOUT_WARNING = "<html>Postfix waits at most 300 s for the milter "
        + "(milter_content_timeout); keep scripts well below.</html>";

    private final transient IContext context;
    private final OnlineHelpUrl onlineHelpUrl;

    private final JTabbedPane wndTabbedPane = new JTabbedPane(JTabbedPane.TOP);
    // Script
    private final JTextField wndTextFieldScript = new JTextField(30);
    private final JTextField wndTextFieldArguments = new JTextField(30);
    private final JComboBox<MessageInput> wndComboBoxMessageInput = new JComboBox<>(MessageInput.values());
    private final JSpinner wndSpinnerTimeout = new JSpinner(new SpinnerNumberModel(ExternalScriptReqDesc.DEFAULT_TIMEOUT_SECONDS, 1, ExternalScriptReqDesc.MAX_TIMEOUT_SECONDS, 1));
    // Match
    private final JRadioButton wndRadioExitCode = new JRadioButton("Exit code");
    private final JRadioButton wndRadioOutput = new JRadioButton("Output");
    /**
     * Items are added in ComparisonType declaration order, so a combo index equals the constant's
     * ordinal; the constructor and comparison() both rely on that.
     */
    private final JComboBox<String> wndComboBoxComparison = new JComboBox<>(
        java.util.Arrays.stream(ComparisonType.values()).map(ComparisonType::toStringFull).toArray(String[]::new));
    private final JTextField wndTextFieldExitCodes = new JTextField(12);
    private final JTextField wndTextFieldOutputPattern = new JTextField(24);
    private final JRadioButton wndRadioPatternExact = new JRadioButton("Contains");
    private final JRadioButton wndRadioPatternWildcards = new JRadioButton("Wildcards");
    private final JRadioButton wndRadioPatternRegex = new JRadioButton("Regular expression");
    private final JCheckBox wndCheckBoxFirstLine = new JCheckBox("Look at the first line only");
    // Options
    private final JComboBox<String> wndComboBoxOnError = new JComboBox<>(new String[]{ON_ERROR_NO_MATCH, ON_ERROR_MATCH});
    private final JTextField wndTextFieldResultName = new JTextField(16);

    /**
     * A single space rather than empty text keeps the label one line tall, so the form does not
     * jump when the warning appears or disappears.
     */
    private final JLabel wndLabelTimeoutWarning = new JLabel(" ");

    public PanelReqExternalScript(final IContext context, final ExternalScriptReqDesc desc,
                                  final OnlineHelpUrl onlineHelpUrl) {
        this.context = context;
        this.onlineHelpUrl = onlineHelpUrl;
        setLayout(new BorderLayout());

        wndTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        wndTabbedPane.addTab(TAB_SCRIPT, buildScriptTab());
        wndTabbedPane.addTab(TAB_MATCH, buildMatchTab());
        wndTabbedPane.addTab(TAB_OPTIONS, buildOptionsTab());
        add(wndTabbedPane, BorderLayout.CENTER);

        // Initial values
        wndTextFieldScript.setText(desc.getScriptPath());
        wndTextFieldArguments.setText(desc.getArguments());
        wndComboBoxMessageInput.setSelectedItem(desc.getMessageInput());
        // Math.clamp keeps a stored timeout inside the spinner range, for example 0 becomes 1 and
        // anything above MAX_TIMEOUT_SECONDS becomes that maximum.
        wndSpinnerTimeout.setValue(Math.clamp(desc.getTimeoutSeconds(), 1, ExternalScriptReqDesc.MAX_TIMEOUT_SECONDS));
        (desc.getMatchOn() == ScriptMatchOn.OUTPUT ? wndRadioOutput : wndRadioExitCode).setSelected(true);
        // Selecting by ordinal works because the combo lists the comparisons in enum order.
        wndComboBoxComparison.setSelectedIndex(desc.getExitComparison().ordinal());
        wndTextFieldExitCodes.setText(desc.getExitCodes());
        wndTextFieldOutputPattern.setText(desc.getOutputPattern());
        (switch (desc.getOutputPatternType()) {
            case REGEX -> wndRadioPatternRegex;
            case WILDCARDS -> wndRadioPatternWildcards;
            case EXACT -> wndRadioPatternExact;
        }).setSelected(true);
        wndCheckBoxFirstLine.setSelected(desc.isOutputFirstLineOnly());
        // Maps the stored boolean onto one of the two on-error labels.
        wndComboBoxOnError.setSelectedItem(desc.isMatchOnError() ? ON_ERROR_MATCH : ON_ERROR_NO_MATCH);
        wndTextFieldResultName.setText(desc.getResultName());

        // Listeners are attached only after the initial values are set, so loading fires no
        // updates; the explicit call at the end then computes the state once.
        final var wndChangeListener = new ChangeListener();
        wndTextFieldScript.getDocument().addDocumentListener(wndChangeListener);
        wndTextFieldExitCodes.getDocument().addDocumentListener(wndChangeListener);
        wndTextFieldOutputPattern.getDocument().addDocumentListener(wndChangeListener);
        wndTextFieldResultName.getDocument().addDocumentListener(wndChangeListener);
        // The arguments field, message input, pattern type, first-line box and on-error combo get
        // no listener because neither problem() nor the enabling logic reads them.
        wndRadioExitCode.addActionListener(e -> updateControlsState());
        wndRadioOutput.addActionListener(e -> updateControlsState());
        wndComboBoxComparison.addActionListener(e -> updateControlsState());
        // The spinner listener exists so the timeout warning follows the value as it changes.
        wndSpinnerTimeout.addChangeListener(e -> updateControlsState());

        updateControlsState();
    }

    /**
     * Puts the buttons into a new ButtonGroup so only one can be selected, and lays them out
     * left-aligned with no gaps.
     */
    private static JPanel radioRow(final JRadioButton... buttons) {
        final var wndButtonGroup = new ButtonGroup();
        final var wndPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        for (final var button : buttons) {
            wndButtonGroup.add(button);
            wndPanel.add(button);
        }
        return wndPanel;
    }

    @Override
    public IReqDesc getDesc() {
        final var desc = new ExternalScriptReqDesc();
        // Script, arguments and exit codes are trimmed, while the output pattern is kept as typed
        // so its leading and trailing spaces stay part of the search text.
        desc.setScriptPath(wndTextFieldScript.getText().trim());
        desc.setArguments(wndTextFieldArguments.getText().trim());
        desc.setMessageInput((MessageInput) wndComboBoxMessageInput.getSelectedItem());
        desc.setTimeoutSeconds(((Number) wndSpinnerTimeout.getValue()).intValue());
        desc.setMatchOn(wndRadioOutput.isSelected() ? ScriptMatchOn.OUTPUT : ScriptMatchOn.EXIT_CODE);
        desc.setExitComparison(comparison());
        desc.setExitCodes(wndTextFieldExitCodes.getText().trim());
        desc.setOutputPattern(wndTextFieldOutputPattern.getText());
        // Regex takes precedence, then wildcards; if neither is selected the type is EXACT.
        desc.setOutputPatternType(wndRadioPatternRegex.isSelected() ? SearchPatternType.REGEX
            : wndRadioPatternWildcards.isSelected() ? SearchPatternType.WILDCARDS : SearchPatternType.EXACT);
        desc.setOutputFirstLineOnly(wndCheckBoxFirstLine.isSelected());
        desc.setMatchOnError(ON_ERROR_MATCH.equals(wndComboBoxOnError.getSelectedItem()));
        // The raw result-name text is passed through ScriptVariables.resultName rather than stored
        // as typed.
        desc.setResultName(ScriptVariables.resultName(wndTextFieldResultName.getText()));
        return desc;
    }

    @Override
    public String getDescription() {
        return "Run a script from the server's scripts directory and match on its exit code or output.";
    }

    @Override
    public String getWindowTitle() {
        return "External Script";
    }

    @Override
    public void updateControlsState() {
        // Guard against invocation before the fields are initialized.
        if (java.util.Objects.isNull(wndLabelTimeoutWarning)) {
            return;
        }
        // Output mode disables the exit-code comparison and list; exit-code mode disables the
        // pattern, its type buttons and the first-line box.
        final var output = wndRadioOutput.isSelected();
        wndComboBoxComparison.setEnabled(!output);
        wndTextFieldExitCodes.setEnabled(!output);
        wndTextFieldOutputPattern.setEnabled(output);
        wndRadioPatternExact.setEnabled(output);
        wndRadioPatternWildcards.setEnabled(output);
        wndRadioPatternRegex.setEnabled(output);
        wndCheckBoxFirstLine.setEnabled(output);

        // The warning shows only when the timeout is strictly greater than
        // TIMEOUT_WARNING_SECONDS; otherwise the label goes back to a single space.
        wndLabelTimeoutWarning.setText(((Number) wndSpinnerTimeout.getValue()).intValue() > ExternalScriptReqDesc.TIMEOUT_WARNING_SECONDS
            ? TIMEOUT_WARNING : " ");

        final var problem = problem();
        final var event = new DescPanelEvent(this);
        // Only whether a problem exists matters here; the message text itself is not used by this
        // method.
        event.enableButtonOK = problem.isEmpty();
        fireUpdateControlsEvent(event);
    }

    @Override
    public OnlineHelpUrl getHelpUrl() {
        return onlineHelpUrl;
    }

    /**
     * Checks run in a fixed order and the first failure wins: with a blank script and an invalid
     * result name, the result-name message is returned. In output mode only a blank pattern is
     * checked; in exit-code mode the untrimmed exit-code text and the current comparison are
     * handed to ExitCodeMatcher.problem.
     */
    private java.util.Optional<String> problem() {
        if (!ScriptVariables.validResultName(wndTextFieldResultName.getText())) {
            return java.util.Optional.of("Use only letters, digits, - and _ in the result name");
        }
        if (wndTextFieldScript.getText().isBlank()) {
            return java.util.Optional.of("Enter the script to run");
        }
        if (wndRadioOutput.isSelected()) {
            return wndTextFieldOutputPattern.getText().isBlank()
                ? java.util.Optional.of("Enter the text to look for in the output") : java.util.Optional.empty();
        }
        return ExitCodeMatcher.problem(comparison(), wndTextFieldExitCodes.getText());
    }

    private ComparisonType comparison() {
        // getSelectedIndex returns -1 when nothing is selected, and Math.max turns that into index
        // 0, the first ComparisonType.
        return ComparisonType.values()[Math.max(0, wndComboBoxComparison.getSelectedIndex())];
    }

    // region Tabs

    private JPanel buildScriptTab() {
        final var form = new VerticalForm();
        form.field("Script:", wndTextFieldScript);
        form.hint("A file in the scripts directory set on the server (-scripts-dir), e.g. check-sender.sh.");
        form.field("Arguments:", wndTextFieldArguments);
        form.hint("Variables such as {message:mail} are allowed; quote values with spaces.");
        form.field("Pass the message:", wndComboBoxMessageInput);
        // Fixes the spinner width at 80 pixels while keeping its natural height.
        wndSpinnerTimeout.setPreferredSize(new Dimension(80, wndSpinnerTimeout.getPreferredSize().height));
        form.item("Stop the script after (seconds):", wndSpinnerTimeout);
        wndLabelTimeoutWarning.setForeground(new Color(0xA0, 0x60, 0x00));
        // The warning label gets a row of its own directly under the timeout spinner.
        form.row(wndLabelTimeoutWarning, false, 0);
        return form.done();
    }

    private JPanel buildMatchTab() {
        final var form = new VerticalForm();
        form.row(wndRadioExitCode, false, 0);
        form.field("Comparison:", wndComboBoxComparison);
        form.field("Exit code:", wndTextFieldExitCodes);
        form.hint("Equal and not equal take a list such as 1, 2, 5 or 10-19.");
        form.row(wndRadioOutput, false, 0);
        form.field("Text to look for:", wndTextFieldOutputPattern);
        form.label("Match using:", wndRadioPatternExact, 0);
        // The pattern-type buttons get their own group from radioRow, separate from the
        // exit-code/output pair below.
        form.row(radioRow(wndRadioPatternExact, wndRadioPatternWildcards, wndRadioPatternRegex), false, 0);
        form.row(wndCheckBoxFirstLine, false, 0);
        // The exit code and output radio buttons share one group.
        final var wndButtonGroup = new ButtonGroup();
        wndButtonGroup.add(wndRadioExitCode);
        wndButtonGroup.add(wndRadioOutput);
        return form.done();
    }

    private JPanel buildOptionsTab() {
        final var form = new VerticalForm();
        form.field("When the script cannot run, fails or times out:", wndComboBoxOnError);
        form.field("Save the result as:", wndTextFieldResultName);
        form.hint("Letters, digits, - and _. Actions then use {script_output:name} and {script_exit_code:name}.");
        return form.done();
    }

    // endregion

    /**
     * Refreshes the controls state on every text change.
     */
    private final class ChangeListener implements DocumentListener {

        /**
         * Insertions, removals and attribute changes all trigger the same revalidation, so typing,
         * deleting and pasting each update the OK button at once.
         */
        @Override
        public void insertUpdate(final DocumentEvent e) {
            updateControlsState();
        }

        @Override
        public void removeUpdate(final DocumentEvent e) {
            updateControlsState();
        }

        @Override
        public void changedUpdate(final DocumentEvent e) {
            updateControlsState();
        }

    }

}
