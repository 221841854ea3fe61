package msh.app.lib.ui.wizard;

import javax.swing.table.AbstractTableModel;

import msh.app.lib.req.ReqDescCollection;
import msh.app.lib.req.iface.IDescDisplayable;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.req.iface.IReqDescCollection;

/**
 * @brief Table model for requirements
 */
public class WizardPageReqTableModel extends AbstractTableModel {
	/**
	 * @brief Serial version UID
	 */
	private static final long serialVersionUID = 2L;
	/**
	 * @brief Column with requirement type
	 */
	public static final int COLUMN_TYPE = 0;
	/**
	 * @brief Column with requirement value
	 */
	public static final int COLUMN_VALUE = 1;
	/**
	 * @brief Amount of columns in this table model
	 */
	public static final int COLUMN_COUNT = 2;
	/**
	 * @brief Use table display name type
	 */
	private static final String DISPLAY_NAME_TYPE = "table";
	/**
	 * @brief Objects collection
	 */
	private IReqDescCollection collection = new ReqDescCollection();

	/**
	 * @return Amount of columns
	 */
	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}
	/**
	 * @return Amount of rows
	 */
	@Override
	public int getRowCount() {
		return collection.size();
	}
	/**
	 * @return Column value
	 * @param row The row number
	 * @param col The column number
	 */
	@Override
	public Object getValueAt(int row, int col) {
		IReqDesc item = collection.getAt(row);
		// Rows without a descriptor, or whose descriptor is not displayable, show empty cells in
		// both columns.
		if (item == null || !(item instanceof IDescDisplayable)) {
			return null;
		}
		IDescDisplayable disp = (IDescDisplayable)item;
		switch (col) {
			case COLUMN_TYPE:
				// The "table" display name type selects the name variant used for this column.
				return disp.getDisplayNameUI(DISPLAY_NAME_TYPE);
			case COLUMN_VALUE:
				// Swing renders text starting with <html> as HTML. The one-cell table gives each
				// value a 32px-high, vertically centred cell.
				String template = "<html><table><tr><td style='height:32px; vertical-align:middle;'>%s</td><tr></table></html>";
				String result = template.formatted(
					disp.getDisplayValue(null)
				);
				return result;
			default:
				return null;
		}
	}
	/**
	 * @brief Add an item to the collection
	 * @param req Requirement descriptor
	 */
	public void addItem(IReqDesc req) {
		collection.add(req);
		// Signals a full data change, so the table redraws every row and drops its current
		// selection.
		fireTableDataChanged();
	}
	/**
	 * @brief Remove an item from collection
	 * @param selectedRow The row number
	 */
	public void removeItem(int selectedRow) {
		collection.removeAt(selectedRow);
		fireTableDataChanged();
	}
	/**
	 * @brief Gets the column name
	 * @param column The column number
	 */
	@Override
	public String getColumnName(int column) {
		switch (column) {
			case COLUMN_TYPE:
				return "Type";
			case COLUMN_VALUE:
				return "Value";
			default:
				return null;
		}
	}
	/**
	 * @brief Get an item from collection
	 * @param selectedRow The row number
	 */
	public IReqDesc getItem(int selectedRow) {
		return collection.getAt(selectedRow);
	}
	/**
	 * @brief Set an item in collection
	 * @param selectedRow The row number
	 * @param req The requirement
	 */
	public void setItem(int selectedRow, IReqDesc req) {
		collection.setAt(selectedRow, req);
		fireTableDataChanged();
	}
	/**
	 * @return Get collection
	 */
	public IReqDescCollection getCollection() {
		return collection;
	}
	/**
	 * @brief Set collection
	 * @param collection The collection to set
	 */
	public void setCollection(IReqDescCollection collection) {
		// Replaces the collection without firing a table event.
		this.collection = collection;
	}
}
