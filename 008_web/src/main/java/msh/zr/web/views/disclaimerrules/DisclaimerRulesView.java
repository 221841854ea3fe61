/*
 * Lists disclaimer rules in a grid with a toolbar to add, edit, clone, remove, enable, disable and
 * reorder them. Each time the route is entered, beforeEnter reloads the rows from the rules
 * service and clears the selection. The grid's own selection is switched off. Checked rows are
 * tracked as rule ids in a set that the checkbox column, the row highlighting and updateToolbar
 * all read. Every action first calls the service, then changes the local list and refreshes the
 * data provider so the grid redraws.
 */
package msh.zr.web.views.disclaimerrules;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import msh.app.lib.settings.RuleType;
import msh.zr.web.service.DisclaimerRulesService;
import msh.zr.web.service.RulesProcessingService;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.ConfirmRemoveDialog;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.ToggleSwitch;
import msh.zr.web.views.rulesprocessing.RulesProcessingNotice;

/**
 * View for managing disclaimer rules.
 */

@PageTitle("Disclaimer Rules - MSH Zimbra Rules")
@Route(value = "disclaimer-rules", layout = MainLayout.class)
@PermitAll
public class DisclaimerRulesView extends VerticalLayout implements BeforeEnterObserver {
	
	private final DisclaimerRulesService rulesService;
	private final transient RulesProcessingService rulesProcessingService;
	private final RulesProcessingNotice wndNoticeRulesProcessing = new RulesProcessingNotice();
	private final TemplatesService templatesService;
	
	private final List<DisclaimerRuleItem> items = new ArrayList<>();
	/**
	 * The provider is backed by the items list itself, so changes to that list appear in the grid
	 * after refreshAll or refreshItem.
	 */
	private final ListDataProvider<DisclaimerRuleItem> dataProvider = new ListDataProvider<>(items);
	
	private final Grid<DisclaimerRuleItem> wndGrid = new Grid<>();
	/**
	 * Rule ids of the rows whose checkbox is ticked; this set replaces the grid's built-in
	 * selection.
	 */
	private final Set<String> selectedIds = new HashSet<>();
	private final com.vaadin.flow.component.html.Span wndTotal = new com.vaadin.flow.component.html.Span();
	
	private final Button wndButtonMoveUp = new Button("Move Up", VaadinIcon.ARROW_UP.create());
	private final Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());
	private com.vaadin.flow.component.contextmenu.MenuItem wndMenuItemEdit;
	private com.vaadin.flow.component.contextmenu.MenuItem wndMenuItemClone;
	private com.vaadin.flow.component.contextmenu.MenuItem wndMenuItemRemove;
	private com.vaadin.flow.component.contextmenu.MenuItem wndMenuItemToggle;
	
	public DisclaimerRulesView(DisclaimerRulesService rulesService, TemplatesService templatesService, RulesProcessingService rulesProcessingService) {
		this.rulesService = rulesService;
		this.rulesProcessingService = rulesProcessingService;
		this.templatesService = templatesService;

		setSizeFull();
		
		wndTotal.addClassName("secondary-text");
		
		add(
				msh.zr.web.help.OnlineHelpLinks.header("Disclaimer Rules", msh.zr.web.help.ZrHelpPage.DISCLAIMER_RULES),
				wndNoticeRulesProcessing,
				buildToolbar(),
				wndGrid,
				wndTotal
		);
		// Gives the grid the vertical space the header, notice, toolbar and total label leave
		// over.
		expand(wndGrid);
		
		buildGrid();
	}
	
	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		wndNoticeRulesProcessing.refresh(rulesProcessingService, RuleType.DISCLAIMER);

		// The list is replaced in place rather than reassigned, because the data provider holds
		// this exact list.
		items.clear();
		items.addAll(rulesService.getRules());
		// Old ids are dropped because the reloaded rules may no longer contain them.
		selectedIds.clear();
		dataProvider.refreshAll();
		updateToolbar();
		updateTotal();
	}
	
	
	
	private HorizontalLayout buildToolbar() {
		// Add
		Button wndButtonAddRule = new Button("Add Rule...", VaadinIcon.PLUS.create());
		// Add mode passes no ruleId, unlike edit and clone, which also pass the rule's id.
		wndButtonAddRule.addClickListener(e -> UI.getCurrent().navigate(DisclaimerRuleFormView.class, new RouteParameters("mode", "add")));
		
		// Actions menu
		MenuBar wndMenuBarActions = new MenuBar();
		MenuItem actionsRoot = wndMenuBarActions.addItem("Actions");
		SubMenu subMenu = actionsRoot.getSubMenu();
		
		wndMenuItemEdit = subMenu.addItem("Edit...", e -> editSelected());
		wndMenuItemClone = subMenu.addItem("Clone...", e -> cloneSelected());
		subMenu.addSeparator();
		wndMenuItemRemove = subMenu.addItem("Remove", e -> removeSelected());
		subMenu.addItem("Remove All", e -> removeAllRules());
		subMenu.addSeparator();
		wndMenuItemToggle = subMenu.addItem("Enable / Disable", e -> toggleSelected());
		subMenu.addItem("Enable All", e -> setActiveAll(true));
		subMenu.addItem("Disable All", e -> setActiveAll(false));
		
		// Move Up / Down
		wndButtonMoveUp.addClickListener(e -> moveSelected(-1));
		wndButtonMoveDown.addClickListener(e -> moveSelected(1));
		
		// This must run after the four menu items are assigned, since updateToolbar calls
		// setEnabled on them. With no rows loaded yet, it disables Edit, Clone, Remove, Enable /
		// Disable and both move buttons.
		updateToolbar();
		
		HorizontalLayout toolbar = new HorizontalLayout(wndButtonAddRule, wndMenuBarActions, wndButtonMoveUp, wndButtonMoveDown);
		toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
		toolbar.setPadding(true);
		return toolbar;
	}
	
	private void buildGrid() {
		var wndCheckboxColumn = wndGrid.addComponentColumn(this::rowCheckbox)
				.setAutoWidth(true)
				.setFlexGrow(0);
		var wndActiveColumn = wndGrid.addComponentColumn(this::activeToggle)
				.setHeader("Active")
				.setWidth("90px")
				.setFlexGrow(0);
		wndGrid.addColumn(DisclaimerRuleItem::getName)
				.setHeader("Rule Name")
				.setAutoWidth(true);
		wndGrid.addColumn(this::templateName)
				.setHeader("Template")
				.setAutoWidth(true);
		wndGrid.addColumn(item -> item.getPosition().name())
				.setHeader("Position")
				.setAutoWidth(true)
				.setFlexGrow(0);
		wndGrid.setDataProvider(dataProvider);
		wndGrid.setSizeFull();
		// Selection comes only from the checkbox column, so clicking a row opens it instead of
		// selecting it.
		wndGrid.setSelectionMode(Grid.SelectionMode.NONE);
		wndGrid.addClassName("clickable-rows");
		// Each time a row is rendered, ticked rows get a part name that styles can use to
		// highlight them.
		wndGrid.setPartNameGenerator(item -> selectedIds.contains(item.getId()) ? "selected-row" : null);
		wndGrid.addItemClickListener(e -> {
			// Toggling the checkbox or the Active switch must not open the rule.
			if (e.getColumn() == wndCheckboxColumn || e.getColumn() == wndActiveColumn) {
				return;
			}
			openDetails(e.getItem());
		});
	}
	
	private Checkbox rowCheckbox(DisclaimerRuleItem item) {
		Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.getId()));
		wndCheckbox.addValueChangeListener(e -> {
			if (Boolean.TRUE.equals(e.getValue())) {
				selectedIds.add(item.getId());
			}
			else {
				selectedIds.remove(item.getId());
			}
			// Re-renders just this row so the part name generator re-applies the highlight for the
			// new checkbox state.
			dataProvider.refreshItem(item);
			updateToolbar();
		});
		return wndCheckbox;
	}
	
	private ToggleSwitch activeToggle(DisclaimerRuleItem item) {
		// Each flip of the switch is saved at once through setActive, with no save step.
		return new ToggleSwitch(item.isActive(), "Active", active -> setActive(item, active));
	}
	
	private void setActive(DisclaimerRuleItem item, boolean active) {
		item.setActive(active);
		// Only the one rule's active flag is sent to the service, and the list order is left
		// alone.
		rulesService.updateRuleActive(item.getId(), active);
	}
	
	private void openDetails(DisclaimerRuleItem item) {
		UI.getCurrent().navigate(DisclaimerRuleFormView.class,
				new RouteParameters(Map.of("mode", "edit", "ruleId", item.getId())));
	}
	
	private List<DisclaimerRuleItem> selectedItems() {
		// Keeps the grid order of items and ignores selected ids that have no matching row.
		return items.stream().filter(item -> selectedIds.contains(item.getId())).toList();
	}
	
	private void updateToolbar() {
		List<DisclaimerRuleItem> selected = selectedItems();
		// Example: with rows [A, B, C] and only A ticked, idx is 0, so Move Up is off (0 > 0 is
		// false) and Move Down is on (0 < 2).
		boolean single = selected.size() == 1;
		wndMenuItemEdit.setEnabled(single);
		wndMenuItemClone.setEnabled(single);
		wndMenuItemRemove.setEnabled(!selected.isEmpty());
		wndMenuItemToggle.setEnabled(!selected.isEmpty());
		
		if (single) {
			int idx = items.indexOf(selected.get(0));
			wndButtonMoveUp.setEnabled(idx > 0);
			wndButtonMoveDown.setEnabled(idx < items.size() - 1);
		}
		else {
			wndButtonMoveUp.setEnabled(false);
			wndButtonMoveDown.setEnabled(false);
		}
	}
	
	private void updateTotal() {
		wndTotal.setText("Total: " + items.size());
	}
	
	private void moveSelected(int offset) {
		List<DisclaimerRuleItem> selected = selectedItems();
		if (selected.size() != 1) {
			return;
		}
		int idx = items.indexOf(selected.get(0));
		int target = idx + offset;
		// idx below zero guards against a selected item missing from the list.
		if (idx < 0 || target < 0 || target >= items.size()) {
			return;
		}
		// Example: with [A, B, C], B ticked and offset -1, idx 1 swaps with target 0, giving [B,
		// A, C]. The full list is then saved as the new order, and updateToolbar re-enables the
		// buttons for B's new position.
		Collections.swap(items, idx, target);
		rulesService.saveRulesOrder(items);
		dataProvider.refreshAll();
		updateToolbar();
	}
	
	private String templateName(DisclaimerRuleItem item) {
		// A rule with no template shows a blank cell. A template id that the service cannot find
		// shows "(missing)" instead. This runs for every row the grid renders, so each render
		// calls the templates service.
		if (Objects.isNull(item.getTemplateId())) {
			return "";
		}
		return templatesService.findById(item.getTemplateId()).map(t -> t.getName()).orElse("(missing)");
	}
	
	private void editSelected() {
		// Edit is enabled only when exactly one row is ticked, so the first selected item is that
		// row.
		selectedItems().stream().findFirst().ifPresent(this::openDetails);
	}
	
	private void cloneSelected() {
		selectedItems().stream().findFirst().ifPresent(item ->
				UI.getCurrent().navigate(DisclaimerRuleFormView.class,
						new RouteParameters(Map.of("mode", "clone", "ruleId", item.getId()))));
	}
	
	private void removeSelected() {
		List<DisclaimerRuleItem> selected = selectedItems();
		if (selected.isEmpty()) {
			return;
		}
		// Nothing is removed until the user confirms. The callback deletes each captured rule
		// through the service and then drops every row whose id is still ticked.
		ConfirmRemoveDialog.open(
				ConfirmRemoveDialog.selectionMessage("disclaimer rule", "disclaimer rules",
						selected.stream().map(DisclaimerRuleItem::getName).toList()),
				msh.zr.web.help.ZrHelpPage.DISCLAIMER_RULES, () -> {
			selected.forEach(item -> rulesService.removeRule(item.getId()));
			items.removeIf(item -> selectedIds.contains(item.getId()));
			selectedIds.clear();
			dataProvider.refreshAll();
			updateToolbar();
			updateTotal();
		});
	}
	
	private void removeAllRules() {
		// With no rules there is nothing to confirm, so no dialog opens.
		if (items.isEmpty()) {
			return;
		}
		ConfirmRemoveDialog.open(
				ConfirmRemoveDialog.allMessage("disclaimer rules"),
				msh.zr.web.help.ZrHelpPage.DISCLAIMER_RULES, () -> {
			rulesService.removeAllRules();
			items.clear();
			selectedIds.clear();
			dataProvider.refreshAll();
			updateToolbar();
			updateTotal();
		});
	}
	
	private void toggleSelected() {
		// Each selected rule is flipped on its own, so a mixed selection swaps states. For
		// example, active A and inactive B become inactive A and active B. Each change is saved
		// through setActive, and refreshAll redraws the switches.
		selectedItems().forEach(item -> setActive(item, !item.isActive()));
		dataProvider.refreshAll();
	}
	
	private void setActiveAll(boolean active) {
		// One bulk service call covers every rule, and the local rows are then updated to match
		// without reloading.
		rulesService.setAllRulesActive(active);
		items.forEach(item -> item.setActive(active));
		dataProvider.refreshAll();
	}
	
}
