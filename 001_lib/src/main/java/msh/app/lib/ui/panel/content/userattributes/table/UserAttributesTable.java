/*
 * Lists the attributes of a single user as name and value rows. The nested model reads the user by
 * reflection over the record's components. Each component, aliases included, becomes one row in
 * declaration order, and every cell comes from those stored rows.
 */
package msh.app.lib.ui.panel.content.userattributes.table;

import java.io.Serial;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import lombok.SneakyThrows;
import msh.app.lib.userattributes.UserAttributes;

/**
 * Two-column table of the attributes of one user: name and value.
 */
public class UserAttributesTable extends JTable {

    @Serial
    private static final long serialVersionUID = 1L;

    public UserAttributesTable() {
        super(new AttributesTableModel());
    }

    public AttributesTableModel getTableModel() {
        return (AttributesTableModel) getModel();
    }

    public static class AttributesTableModel extends AbstractTableModel {

        @Serial
        private static final long serialVersionUID = 1L;

        private final List<Object[]> rows = new ArrayList<>();

        /** Shows each attribute of the user as a row; null empties the table. */
        @SneakyThrows
        public void setUsersAttributes(UserAttributes userAttributes) {
            rows.clear();
            if (userAttributes != null) {
                // A component added to the UserAttributes record shows up here as a new row
                // without any change to this model.
                for (RecordComponent component : UserAttributes.class.getRecordComponents()) {
                    // The accessor's result is stored as it is, so the aliases row holds the list
                    // object and null values stay null. Reflection exceptions are rethrown
                    // unchecked through SneakyThrows.
                    rows.add(new Object[] { component.getName(), component.getAccessor().invoke(userAttributes) });
                }
            }
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Attribute" : "Value";
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row)[column];
        }
    }
}
