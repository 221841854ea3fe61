package msh.zr.web.views;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.provider.ListDataProvider;

import java.util.List;

import lombok.experimental.UtilityClass;

/** The Move Up and Move Down buttons of an ordered list shown in a grid. */
@UtilityClass
public class MoveButtons {

	/**
	 * The list can change while the selection stays the same (move, add, edit), which fires no
	 * selection event, so the buttons are re-evaluated on every refresh of the list as well.
	 */
	public <T> void followListChanges(Grid<T> grid, ListDataProvider<T> dataProvider, List<T> items,
			Button moveUp, Button moveDown) {
		dataProvider.addDataProviderListener(e -> grid.getSelectedItems().stream()
				.findFirst().ifPresent(item -> {
					int idx = items.indexOf(item);
					moveUp.setEnabled(idx > 0);
					moveDown.setEnabled(idx >= 0 && idx < items.size() - 1);
				}));
	}
}
