/*
 * Lets the user pick a template from a list while its HTML and plain-text content are shown in a
 * preview pane beside it. The constructor builds the layout with $$$setupUI$$$ and then wires the
 * list selection. On each selection change the id is looked up in the context's
 * TemplateCollection, the match is sent to the preview and the OK button is re-evaluated. The
 * split divider position is saved to user Preferences whenever it moves and restored when the
 * dialog opens. Callers can preselect a template with setSelectedTemplateId and, after closing
 * with OK, read the choice with getSelectedTemplate.
 */
package msh.app.lib.ui.panel.content.templates;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.ui.template.PanelListTemplates;
import msh.app.lib.ui.template.PanelTemplatesPreview;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;
import msh.lib.ui.WindowPersistState;
import msh.lib.ui.dlg.DialogResult;
import msh.lib.ui.dlg.DlgBase;
import msh.lib.ui.dlg.DlgMshException;

public class DlgTemplateSelect extends DlgBase {
  /**
   * Supplies the TemplateCollection twice: once for the selection listener and again in
   * getSelectedTemplate.
   */
  private final IContext context;

  private JButton wndButtonCancel;
  private JPanel panelBackground;
  private JButton wndButtonOK;
  private PanelListTemplates wndPanelTemplatesList;
  private PanelTemplatesPreview wndPanelTemplatesPreview;
  private JSplitPane wndSplitPane;
  /**
   * Preferences node named after this class's fully qualified name, so the stored divider location
   * survives between runs for the current OS user.
   */
  private Preferences pref = Preferences.userRoot().node(getClass().getName());

  public DlgTemplateSelect(JFrame parent, IContext context, String dialogTitle) {
    super(parent);
    this.context = context;

    // Must run before any wiring below, because it creates every wnd field; its createUIComponents
    // step reuses DlgBase's contentPanel as the root.
    $$$setupUI$$$();

    setTitle(dialogTitle);

    // noinspection unused
    var r = new WindowPersistState(context, this);

    // Fetched once here and captured by the selection listener below.
    var templatesDescCollection = context.get(TemplateCollection.class);

    // When the selected id is found in the collection, its HTML and text go to the preview. An
    // empty selection or an unknown id leaves the previous preview in place.
    wndPanelTemplatesList.addSelectionListener(e -> {
      try {
        wndPanelTemplatesList.getSelectedTemplateId()
            .flatMap(templatesDescCollection::findById)
            .ifPresent(templateDesc ->
                wndPanelTemplatesPreview.setPreviewContent(
                    templateDesc.html().content(),
                    templateDesc.text().content()));
        // Runs even when no template was found, so OK always follows the list's current selection.
        updateControlsState();
      } catch (Exception ex) {
        DlgMshException.showDialog(context, ex);
      }
    });

    // The listener is registered before the collection is set, so any selection the list fires
    // while loading already updates the preview and OK.
    wndPanelTemplatesList.setTemplatesDescCollection(templatesDescCollection);

    wndButtonOK.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          // Errors from closing go to an error dialog instead of escaping into the Swing event
          // thread.
          close(DialogResult.OK);
        } catch (Exception ex) {
          DlgMshException.showDialog(context, ex);
        }
      }
    });
    wndButtonCancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          close(DialogResult.Cancel);
        } catch (Exception ex) {
          DlgMshException.showDialog(context, ex);
        }
      }
    });

    // JSplitPane reports each divider move as a "dividerLocation" property change, including the
    // move made by loadWndPrefs below. Each position is saved at once, and failures are swallowed
    // so dragging never raises an error.
    wndSplitPane.addPropertyChangeListener(evt -> {
      try {
        if (StringHelper.equalsIgnoreCase(evt.getPropertyName(), "dividerLocation")) saveWndPrefs();
      } catch (Exception ignore) {
      }
    });

    loadWndPrefs();

    // Applied after prefs and window state are restored, so the dialog can't be made smaller than
    // 600x400.
    setMinimumSize(new Dimension(600, 400));
  }

  private void saveWndPrefs() {
    pref.putInt("dlgTemplateSelect.splitPane.dividerLocation", wndSplitPane.getDividerLocation());
  }

  private void loadWndPrefs() {
    // Falls back to 250 pixels when no position has been stored yet.
    wndSplitPane.setDividerLocation(pref.getInt("dlgTemplateSelect.splitPane.dividerLocation", 250));
  }

  private void createUIComponents() {
    // The generated layout is built directly into the panel that DlgBase provides as its content.
    panelBackground = contentPanel;
  }

  /**
   * Resolves the current selection against the collection again and throws NoSuchElementException
   * if nothing is selected or the id is unknown. OK is enabled only while an id is selected.
   */
  public Template getSelectedTemplate() {
    var templateCollection = context.get(TemplateCollection.class);
    return wndPanelTemplatesList.getSelectedTemplateId()
        .flatMap(templateCollection::findById)
        .orElseThrow();
  }


  public void setSelectedTemplateId(String selectedTemplateId) {
    wndPanelTemplatesList.selectTemplateWithId(selectedTemplateId);
    // Refreshes OK right away to match the preselection.
    updateControlsState();
  }

  /**
   * Enables OK only while the list reports a selected id; it doesn't check whether that id exists
   * in the collection.
   */
  private void updateControlsState() {
    wndPanelTemplatesList.getSelectedTemplateId().ifPresentOrElse(
        t -> wndButtonOK.setEnabled(true),
        () -> wndButtonOK.setEnabled(false));
  }

    private void $$$setupUI$$$() {
    createUIComponents();
    // The root is a 2x3 grid. The split pane spans all of row 0; in row 1 a growing spacer in
    // column 0 pushes OK (column 1) and Cancel (column 2) to the right.
    panelBackground.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    wndButtonCancel = new JButton();
    wndButtonCancel.setText("Cancel");
    panelBackground.add(wndButtonCancel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    wndButtonOK = new JButton();
    wndButtonOK.setText("OK");
    panelBackground.add(wndButtonOK, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    wndSplitPane = new JSplitPane();
    // The split pane's minimum and preferred size is 200x200, and it fills and grows in both
    // directions.
    panelBackground.add(wndSplitPane, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(200, 200), new Dimension(200, 200), null, 0, false));
    final JPanel panel1 = new JPanel();
    // Each side of the split is a 2-row grid: a fixed heading label above a panel that takes the
    // remaining space.
    panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    wndSplitPane.setLeftComponent(panel1);
    final JLabel label1 = new JLabel();
    label1.setText("Templates");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    wndPanelTemplatesList = new PanelListTemplates();
    panel1.add(wndPanelTemplatesList.$$$getRootComponent$$$(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    wndSplitPane.setRightComponent(panel2);
    final JLabel label2 = new JLabel();
    label2.setText("Preview");
    panel2.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    wndPanelTemplatesPreview = new PanelTemplatesPreview();
    panel2.add(wndPanelTemplatesPreview.$$$getRootComponent$$$(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    panelBackground.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {
    return panelBackground;
  }

}
