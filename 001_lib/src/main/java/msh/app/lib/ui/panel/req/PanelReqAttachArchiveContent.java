/*
 * Edits a request condition that matches archive attachments by the names of the files inside
 * them. The constructor builds three tabs (name patterns and how to match them, any-versus-all,
 * inspection options) and then copies every setting from the given AttachArchiveContentReqDesc
 * into the controls. getDesc reads the controls back into a new AttachArchiveContentReqDesc. Every
 * edit of the pattern text and every toggle of the detect-by-content box calls
 * updateControlsState. That fires a DescPanelEvent enabling OK only while a non-blank pattern
 * exists or detection by content is on.
 */
package msh.app.lib.ui.panel.req;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serial;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.AttachArchiveContentReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.ui.DescPanelEvent;
import msh.app.lib.ui.panel.AbstractDescPanel;
import msh.lib.base.SearchPatternType;
import msh.lib.base.iface.IContext;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;

public class PanelReqAttachArchiveContent extends AbstractDescPanel<IReqDesc> {
  @Serial
  private static final long serialVersionUID = 6127493318504017221L;

  static final String TAB_FILES = "Files";
  static final String TAB_CONDITION = "Condition";
  static final String TAB_OPTIONS = "Options";

  /**
   * Labels of the unreadable-archive combo; getDesc turns the selection back into a boolean by
   * comparing it with UNREADABLE_MATCH.
   */
  static final String UNREADABLE_IGNORE = "Ignore them";
  static final String UNREADABLE_MATCH = "Treat them as a match";

  private final transient IContext context;
  /**
   * Passed in by the caller and returned unchanged from getHelpUrl.
   */
  private final OnlineHelpUrl onlineHelpUrl;

  private final JTabbedPane wndTabbedPane = new JTabbedPane(JTabbedPane.TOP);
  private final JTextArea wndTextAreaPatterns = new JTextArea(6, 30);
  private final JRadioButton wndRadioWildcards = new JRadioButton("Wildcards");
  private final JRadioButton wndRadioRegex = new JRadioButton("Regular expression");
  private final JRadioButton wndRadioExact = new JRadioButton("Exact match");
  private final JRadioButton wndRadioAny = new JRadioButton("Any file matches");
  private final JRadioButton wndRadioAll = new JRadioButton("All files match (archive contains only these)");
  private final JCheckBox wndCheckBoxDetectByContent = new JCheckBox("Also match files that are executables by their content, whatever their name");
  private final JCheckBox wndCheckBoxNested = new JCheckBox("Inspect archives inside archives");
  private final JComboBox<String> wndComboBoxUnreadable = new JComboBox<>(new String[]{UNREADABLE_IGNORE, UNREADABLE_MATCH});
  /**
   * Holds Long values from 1 upward with no upper bound, starting at 20.
   */
  private final JSpinner wndSpinnerMaxSize = new JSpinner(new SpinnerNumberModel(20L, 1L, null, 1L));
  private final JComboBox<SizeUnit> wndComboBoxMaxSizeUnit = new JComboBox<>(SizeUnit.values());


  public PanelReqAttachArchiveContent(IContext context, AttachArchiveContentReqDesc desc, OnlineHelpUrl onlineHelpUrl) {
    this.context = context;
    this.onlineHelpUrl = onlineHelpUrl;

    setLayout(new BorderLayout());

    wndTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    wndTabbedPane.addTab(TAB_FILES, buildFilesTab());
    wndTabbedPane.addTab(TAB_CONDITION, buildConditionTab());
    wndTabbedPane.addTab(TAB_OPTIONS, buildOptionsTab());
    add(wndTabbedPane, BorderLayout.CENTER);

    // Registered before the text is loaded, so setText below already triggers the OK check; the
    // call at the end of the constructor repeats the check in any case.
    wndTextAreaPatterns.getDocument().addDocumentListener(new ChangeListener());
    wndCheckBoxDetectByContent.addActionListener(e -> updateControlsState());

    // Stored patterns are shown one per line; patterns() splits them back the same way.
    wndTextAreaPatterns.setText(String.join("\n", desc.getPatterns()));
    (switch (desc.getSearchPattern()) {
      // Any search type other than REGEX or EXACT selects Wildcards, which matches getDesc's
      // fallback.
      case REGEX -> wndRadioRegex;
      case EXACT -> wndRadioExact;
      default -> wndRadioWildcards;
    }).setSelected(true);
    (desc.getMatchMode() == AnyOrAllType.ALL ? wndRadioAll : wndRadioAny).setSelected(true);
    wndCheckBoxDetectByContent.setSelected(desc.isDetectByContent());
    wndCheckBoxNested.setSelected(desc.isInspectNested());
    // The stored boolean picks one of the two combo labels: true gives "Treat them as a match".
    wndComboBoxUnreadable.setSelectedItem(desc.isUnreadableAsMatch() ? UNREADABLE_MATCH : UNREADABLE_IGNORE);
    // Raises stored sizes below 1 to the spinner's minimum; for example, a stored 0 shows as 1,
    // and getDesc then returns 1.
    wndSpinnerMaxSize.setValue(Math.max(1L, desc.getMaxSize()));
    wndComboBoxMaxSizeUnit.setSelectedItem(desc.getMaxSizeUnit());

    updateControlsState();
  }

  @Override
  public IReqDesc getDesc() {
    // The radio groups are exclusive, so each chain picks one value: REGEX, then EXACT, otherwise
    // WILDCARDS; ALL only when its button is selected, otherwise ANY.
    return new AttachArchiveContentReqDesc(
        patterns(),
        wndRadioRegex.isSelected() ? SearchPatternType.REGEX
            : wndRadioExact.isSelected() ? SearchPatternType.EXACT
            : SearchPatternType.WILDCARDS,
        wndRadioAll.isSelected() ? AnyOrAllType.ALL : AnyOrAllType.ANY,
        wndCheckBoxDetectByContent.isSelected(),
        wndCheckBoxNested.isSelected(),
        UNREADABLE_MATCH.equals(wndComboBoxUnreadable.getSelectedItem()),
        ((Number) wndSpinnerMaxSize.getValue()).longValue(),
        (SizeUnit) wndComboBoxMaxSizeUnit.getSelectedItem());
  }

  @Override
  public String getDescription() {
    return "Match archive attachments (ZIP, 7z, RAR, TAR) by the files they hold.";
  }

  @Override
  public String getWindowTitle() {
    return "Archive Content";
  }

  @Override
  public void updateControlsState() {
    // Returns early if called before the field initializers have run, as can happen with a call
    // made while the superclass is being constructed.
    if (Objects.isNull(wndCheckBoxDetectByContent)) return;

    var event = new DescPanelEvent(this);
    // For example, the text "  \n*.exe\n" yields one pattern and enables OK; blank text with the
    // checkbox off disables it.
    event.enableButtonOK = !patterns().isEmpty() || wndCheckBoxDetectByContent.isSelected();
    fireUpdateControlsEvent(event);
  }

  @Override
  public OnlineHelpUrl getHelpUrl() {
    return onlineHelpUrl;
  }

  /**
   * Splits on any line break (\R covers \n, \r\n and \r), trims each line and drops blank ones;
   * for example, " *.exe \r\n\n*.bat" gives [*.exe, *.bat].
   */
  private List<String> patterns() {
    return Arrays.stream(wndTextAreaPatterns.getText().split("\\R"))
        .map(String::trim)
        .filter(pattern -> !pattern.isEmpty())
        .toList();
  }

  private JPanel buildFilesTab() {
    var wndPanel = new JPanel(new GridBagLayout());

    var wndLabelPatterns = new JLabel("File names inside the archive, one pattern per line:");
    // Alt+F focuses the pattern text area through setLabelFor.
    wndLabelPatterns.setDisplayedMnemonic('f');
    wndLabelPatterns.setLabelFor(wndTextAreaPatterns);
    wndPanel.add(wndLabelPatterns, cell(0));
    // fill makes the text area take the tab's extra width and height.
    wndPanel.add(new JScrollPane(wndTextAreaPatterns), fill(1));

    wndPanel.add(new JLabel("Match using:"), cell(2));
    wndPanel.add(radioRow(wndRadioWildcards, wndRadioRegex, wndRadioExact), cell(3));
    return wndPanel;
  }

  private JPanel buildConditionTab() {
    var wndPanel = new JPanel(new GridBagLayout());
    wndPanel.add(new JLabel("The condition is met when:"), cell(0));
    wndPanel.add(radioRow(wndRadioAny, wndRadioAll), cell(1));
    // An empty panel with vertical weight that pushes the rows above it to the top of the tab.
    wndPanel.add(new JPanel(), filler(2));
    return wndPanel;
  }

  private JPanel buildOptionsTab() {
    var wndPanel = new JPanel(new GridBagLayout());
    wndPanel.add(wndCheckBoxDetectByContent, cell(0));
    wndPanel.add(wndCheckBoxNested, cell(1));

    var wndLabelUnreadable = new JLabel("Archives whose content cannot be listed:");
    wndPanel.add(labelled(wndLabelUnreadable, wndComboBoxUnreadable), cell(2));

    var wndLabelMaxSize = new JLabel("Largest archive to inspect:");
    wndLabelMaxSize.setDisplayedMnemonic('l');
    // Widens the spinner to 80 pixels and keeps its natural height.
    wndSpinnerMaxSize.setPreferredSize(new Dimension(80, wndSpinnerMaxSize.getPreferredSize().height));
    var wndPanelMaxSize = labelled(wndLabelMaxSize, wndSpinnerMaxSize);
    // The unit combo goes into the same flow panel, after the label and the spinner.
    wndPanelMaxSize.add(wndComboBoxMaxSizeUnit);
    wndPanel.add(wndPanelMaxSize, cell(3));
    wndPanel.add(new JPanel(), filler(4));
    return wndPanel;
  }

  /**
   * Puts the buttons in a new ButtonGroup, so each call forms its own exclusive set; the
   * file-match and condition groups therefore don't interfere.
   */
  private static JPanel radioRow(JRadioButton... buttons) {
    var group = new ButtonGroup();
    var wndPanel = new JPanel();
    for (var button : buttons) {
      group.add(button);
      wndPanel.add(button);
    }
    return wndPanel;
  }

  private static JPanel labelled(JLabel label, JComponent component) {
    label.setLabelFor(component);
    var wndPanel = new JPanel();
    wndPanel.add(label);
    wndPanel.add(component);
    return wndPanel;
  }

  /**
   * A left-aligned cell in column 0 at the given row, with horizontal weight and insets of 4, 8, 2
   * and 8 pixels (top, left, bottom, right).
   */
  private static GridBagConstraints cell(int row) {
    var constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 1;
    constraints.insets = new Insets(4, 8, 2, 8);
    return constraints;
  }

  /**
   * Same as cell, but the component stretches both ways and also takes the vertical slack.
   */
  private static GridBagConstraints fill(int row) {
    var constraints = cell(row);
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1;
    constraints.weighty = 1;
    return constraints;
  }

  private static GridBagConstraints filler(int row) {
    var constraints = cell(row);
    constraints.weighty = 1;
    return constraints;
  }


  /**
   * Rechecks the OK state after any document change: an insertion, a removal or an attribute
   * change.
   */
  private final class ChangeListener implements DocumentListener {
    @Override
    public void insertUpdate(DocumentEvent e) {
      updateControlsState();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      updateControlsState();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      updateControlsState();
    }
  }

}
