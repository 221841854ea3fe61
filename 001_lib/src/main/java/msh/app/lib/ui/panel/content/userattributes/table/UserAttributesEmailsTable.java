/*
 * Shows the e-mail address of each user in a list as a sortable one-column table. The nested model
 * owns the user list and is reached through getTableModel. Setting a new list notifies the table,
 * and every cell value comes from the user at that model row.
 */
package msh.app.lib.ui.panel.content.userattributes.table;

import java.io.Serial;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import msh.app.lib.userattributes.UsersAttributesList;

/**
 * One-column table of the users' e-mail addresses.
 */
public class UserAttributesEmailsTable extends JTable {

    @Serial
    private static final long serialVersionUID = 1L;

    public UserAttributesEmailsTable() {
        super(new EmailsTableModel());
        // Sorting reorders only the view, so a selected view row must be converted to a model row
        // before it is passed to getSelectedEmailAt.
        setAutoCreateRowSorter(true);
    }

    public EmailsTableModel getTableModel() {
        return (EmailsTableModel) getModel();
    }

    public static class EmailsTableModel extends AbstractTableModel {

        @Serial
        private static final long serialVersionUID = 1L;

        private UsersAttributesList usersAttributesList = new UsersAttributesList();

        public void setUsersAttributesList(UsersAttributesList usersAttributesList) {
            // Null becomes an empty list, so getRowCount and getValueAt never see null.
            this.usersAttributesList = usersAttributesList == null ? new UsersAttributesList() : usersAttributesList;
            fireTableDataChanged();
        }

        public String getSelectedEmailAt(int row) {
            return usersAttributesList.get(row).email();
        }

        @Override
        public int getRowCount() {
            return usersAttributesList.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public String getColumnName(int column) {
            return "E-mail";
        }

        @Override
        public Object getValueAt(int row, int column) {
            return getSelectedEmailAt(row);
        }
    }
}
