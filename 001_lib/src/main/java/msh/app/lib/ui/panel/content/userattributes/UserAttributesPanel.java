/*
 * Shows directory user attributes: email addresses in the left table and the attributes of the
 * selected address in the right table. update() sends a DirectoryAttributesRequest for the server
 * through the shared DataDispatcher. receive() handles the response by storing the list, filling
 * the email table and setting the panel's state to normal or error. Selecting an email hands the
 * first entry with that address, compared without case, to the attributes table. The panel
 * registers with the dispatcher in its constructor and unregisters in dispose.
 */
package msh.app.lib.ui.panel.content.userattributes;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;

import msh.app.lib.ui.panel.content.userattributes.table.UserAttributesEmailsTable;
import msh.app.lib.ui.panel.content.userattributes.table.UserAttributesTable;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IServerDesc;
import msh.lib.ui.ContentPanelInfo;
import msh.lib.ui.ContentPanelState;
import msh.lib.ui.ctl.CtlSplitPane;
import msh.lib.ui.dlg.DlgMshException;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;
import msh.lib.ui.panel.AbstractContentPanel;
import msh.lib.ui.panel.datareq.DataDispatcher;

public class UserAttributesPanel extends AbstractContentPanel {
  private final IContext context;

  private final IServerDesc serverDesc;
  private JPanel panelBackground;
  private UserAttributesTable wndTableProperties;
  private UserAttributesEmailsTable wndTableEmails;
  private JSplitPane wndSplitPane;
  /**
   * The list from the last UPDATE response; it stays null until one arrives.
   */
  private UsersAttributesList usersAttributesList;


  public UserAttributesPanel(IContext context, IServerDesc serverDesc) {
    this.context = context;
    this.serverDesc = serverDesc;

    $$$setupUI$$$();

    wndTableEmails.getSelectionModel().addListSelectionListener(this::updateControlsState);

    // Registers this panel to receive dispatcher responses such as DirectoryAttributesResponse.
    // dispose must undo this, or the dispatcher keeps a reference to the panel.
    DataDispatcher.getInstance().registerResponseListener(this);
  }

  @Override
  public void dispose() {
    DataDispatcher.getInstance().unregisterResponseListener(this);
  }


  private void updateControlsState(ListSelectionEvent listSelectionEvent) {
    // Skips events that arrive before both tables have been built.
    if (Objects.isNull(wndTableProperties) || Objects.isNull(wndTableEmails)) return;

    var selectedRow = wndTableEmails.getSelectedRow();
    // With no email selected, the attributes table is cleared by passing null.
    if (selectedRow == -1) {
      wndTableProperties.getTableModel().setUsersAttributes(null);
      return;
    }

    // The view row is converted to a model index so that a sorted or filtered table still resolves
    // the right email.
    var selectedMail = wndTableEmails.getTableModel()
      .getSelectedEmailAt(wndTableEmails.convertRowIndexToModel(selectedRow));

    // If no entry matches, the attributes table keeps what it showed before.
    usersAttributesList.stream()
      .filter(attr -> attr.email().equalsIgnoreCase(selectedMail))
      .findFirst()
      .ifPresent(userAttributes -> wndTableProperties.getTableModel().setUsersAttributes(userAttributes));

  }

  @Override
  public String getTitle() {
    return "User Attributes";
  }

  private void createUIComponents() {
    panelBackground = this;

    // Built here, before the generated layout adds it, so that the split pane is a CtlSplitPane
    // rather than a plain JSplitPane.
    wndSplitPane = new CtlSplitPane(context, "UserPropertiesPanel", 200);
  }

  @Override
  public void update() throws Exception {
    // Only sends the request; the data comes back through receive.
    DataDispatcher.getInstance().sendRequest(DirectoryAttributesRequest.forServer(serverDesc));
  }

  public void receive(DirectoryAttributesResponse directoryAttributesResponse) {
    try {
      // Ignores responses that arrive before the tables exist.
      if (Objects.isNull(wndTableEmails)) return;

      // Switch on response type
      switch (directoryAttributesResponse.getType()) {
        // Replaces the stored list and refills the email table; the attributes table is not
        // cleared at this point.
        case UPDATE -> {
          usersAttributesList = directoryAttributesResponse.getUsersAttributesList();
          wndTableEmails.getTableModel().setUsersAttributesList(usersAttributesList);
          setContentPanelInfo(ContentPanelInfo.of(ContentPanelState.NORMAL));
        }
        // Shows the error state with the response's exception and keeps the previous list.
        case ERROR -> setContentPanelInfo(
          ContentPanelInfo.of(ContentPanelState.ERROR),
          directoryAttributesResponse.getException());
      }
    } catch (Exception ex) {
      DlgMshException.showDialog(context, ex, "Error while updating users properties.");
    }
  }

  public OnlineHelpUrl getHelpUrl() {
    return OnlineHelpUrl.USER_ATTRIBUTES_PANEL;
  }

  private void $$$setupUI$$$() {
    createUIComponents();
    // Gives the split pane a 10-pixel margin on every side.
    panelBackground.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1));
    panelBackground.add(wndSplitPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null, 0, false));
    final JScrollPane scrollPane1 = new JScrollPane();
    wndSplitPane.setLeftComponent(scrollPane1);
    wndTableEmails = new UserAttributesEmailsTable();
    scrollPane1.setViewportView(wndTableEmails);
    final JScrollPane scrollPane2 = new JScrollPane();
    wndSplitPane.setRightComponent(scrollPane2);
    wndTableProperties = new UserAttributesTable();
    scrollPane2.setViewportView(wndTableProperties);
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {
    return panelBackground;
  }

}
