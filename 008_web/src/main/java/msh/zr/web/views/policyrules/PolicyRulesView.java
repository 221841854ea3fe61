/*
 * Shows the ordered policy rule groups in a grid with a row checkbox, an active toggle, a rule
 * count and a next-step indicator, and lets the user add, edit, clone, remove, reorder and enable
 * or disable groups. beforeEnter reloads the shared items list from the service on each navigation
 * and clears the selection. The grid reads that same list through a ListDataProvider, so changes
 * mutate items in place and then refresh the provider. Selection is kept as group ids in
 * selectedIds rather than in the grid, and updateToolbar derives the enabled state of the
 * selection-dependent actions from it.
 */
package msh.zr.web.views.policyrules;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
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
import java.util.Set;

import msh.app.lib.settings.RuleType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.PolicyRulesService;
import msh.zr.web.service.RulesProcessingService;
import msh.zr.web.views.ConfirmRemoveDialog;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.ToggleSwitch;
import msh.zr.web.views.rulesprocessing.RulesProcessingNotice;

/** Policy rule groups management view. */
@Route(value = "policy-rules", layout = MainLayout.class)
@PageTitle("Policy Rules - MSH Zimbra Rules")
@PermitAll
public class PolicyRulesView extends VerticalLayout implements BeforeEnterObserver {

	private final PolicyRulesService rulesService;
	private final transient RulesProcessingService rulesProcessingService;
	private final RulesProcessingNotice wndNoticeRulesProcessing = new RulesProcessingNotice();

	/**
	 * The data provider below wraps this very list, so it is cleared and refilled in place rather
	 * than reassigned; a new list object would no longer be seen by the grid.
	 */
	private final List<PolicyRuleGroupItem> items = new ArrayList<>();
	private final ListDataProvider<PolicyRuleGroupItem> dataProvider = new ListDataProvider<>(items);
	private final Grid<PolicyRuleGroupItem> wndGrid = new Grid<>();
	/**
	 * Ids of the checked rows; the grid's own selection is switched off, so this set alone drives
	 * the highlight, the toolbar state and every selection-based action.
	 */
	private final Set<String> selectedIds = new HashSet<>();
	private final Span wndTotal = new Span();

	private final Button wndButtonMoveUp = new Button("Move Up", VaadinIcon.ARROW_UP.create());
	private final Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());
	/** Actions menu entries; enabled according to the current selection. */
	private MenuItem wndMenuItemEdit;
	private MenuItem wndMenuItemClone;
	private MenuItem wndMenuItemRemove;
	private MenuItem wndMenuItemToggle;

	/**
	 * @param rulesService the policy rules service
	 * @param rulesProcessingService the rules processing service
	 */
	public PolicyRulesView(PolicyRulesService rulesService,
						   RulesProcessingService rulesProcessingService) {
		this.rulesService = rulesService;
		this.rulesProcessingService = rulesProcessingService;

		setSizeFull();

		wndTotal.addClassName("secondary-text");

		// buildToolbar runs here and assigns the menu item fields; updateToolbar dereferences
		// them, so the toolbar must be built before any updateToolbar call.
		add(OnlineHelpLinks.header("Policy Rules", ZrHelpPage.POLICY_RULES), wndNoticeRulesProcessing,
			buildToolbar(), wndGrid, wndTotal);
		expand(wndGrid);

		buildGrid();
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Runs on each navigation to the view, so groups added or edited in the form views show up
		// on return; the selection is dropped because stored ids may no longer match the reloaded
		// groups.
		wndNoticeRulesProcessing.refresh(rulesProcessingService, RuleType.POLICY);
		items.clear();
		items.addAll(rulesService.getGroups());
		selectedIds.clear();
		dataProvider.refreshAll();
		updateToolbar();
		updateTotal();
	}

	private HorizontalLayout buildToolbar() {
		Button wndButtonAddGroup = new Button("Add Group...", VaadinIcon.PLUS.create());
		wndButtonAddGroup.addClickListener(e -> UI.getCurrent().navigate(PolicyRuleGroupFormView.class,
			new RouteParameters("mode", "add")));

		MenuBar wndMenuBarActions = new MenuBar();
		MenuItem actionsRoot = wndMenuBarActions.addItem("Actions");
		SubMenu subMenu = actionsRoot.getSubMenu();
		wndMenuItemEdit = subMenu.addItem("Edit...", e -> editSelected());
		wndMenuItemClone = subMenu.addItem("Clone...", e -> cloneSelected());
		subMenu.addSeparator();
		wndMenuItemRemove = subMenu.addItem("Remove", e -> removeSelected());
		subMenu.addItem("Remove All", e -> removeAllGroups());
		subMenu.addSeparator();
		wndMenuItemToggle = subMenu.addItem("Enable / Disable", e -> toggleSelected());
		subMenu.addItem("Enable All", e -> setActiveAll(true));
		subMenu.addItem("Disable All", e -> setActiveAll(false));

		wndButtonMoveUp.addClickListener(e -> moveSelected(-1));
		wndButtonMoveDown.addClickListener(e -> moveSelected(1));

		// At build time selectedIds is empty, so Edit, Clone, Remove, Enable / Disable and both
		// move buttons start disabled; Remove All, Enable All and Disable All are never disabled
		// by this view.
		updateToolbar();

		HorizontalLayout toolbar = new HorizontalLayout(wndButtonAddGroup, wndMenuBarActions,
			wndButtonMoveUp, wndButtonMoveDown);
		toolbar.setAlignItems(Alignment.CENTER);
		toolbar.setPadding(true);
		return toolbar;
	}

	private void buildGrid() {
		Grid.Column<PolicyRuleGroupItem> wndCheckboxColumn = wndGrid.addComponentColumn(this::rowCheckbox)
			.setAutoWidth(true)
			.setFlexGrow(0);

		Grid.Column<PolicyRuleGroupItem> wndActiveColumn = wndGrid.addComponentColumn(this::activeToggle)
			.setHeader("Active")
			.setWidth("90px")
			.setFlexGrow(0);

		wndGrid.addColumn(PolicyRuleGroupItem::getName)
			.setHeader("Group Name")
			.setAutoWidth(true);

		// The count is fetched from the service for each rendered row, not stored on the item.
		wndGrid.addColumn(item -> rulesService.getRuleCountSummary(item.getId()))
			.setHeader("Rules")
			.setTextAlign(ColumnTextAlign.END)
			.setWidth("90px")
			.setFlexGrow(0);

		wndGrid.addComponentColumn(this::nextIndicator)
			.setHeader("Next")
			.setTextAlign(ColumnTextAlign.CENTER)
			.setWidth("110px")
			.setFlexGrow(0)
			.setTooltipGenerator(item -> "Applied: %s / Not applied: %s"
				.formatted(nextLabel(item.isNextIfApplied()), nextLabel(item.isNextIfNotApplied())));

		wndGrid.setDataProvider(dataProvider);
		wndGrid.setSizeFull();
		wndGrid.setSelectionMode(Grid.SelectionMode.NONE);
		wndGrid.addClassName("clickable-rows");
		// Rows whose id is checked get the "selected-row" part; the generator runs again only when
		// a row or the whole provider is refreshed.
		wndGrid.setPartNameGenerator(item -> selectedIds.contains(item.getId()) ? "selected-row" : null);

		wndGrid.addItemClickListener(e -> {
			// Clicks in these two columns would otherwise navigate away while the user is only
			// checking a row or flipping its state.
			if (e.getColumn() == wndCheckboxColumn || e.getColumn() == wndActiveColumn) {
				// The checkbox and the toggle handle their own changes.
				return;
			}
			openDetails(e.getItem());
		});
	}

	/**
	 * The flow-continuation indicator: green "play" = continues to the next
	 * group, red "stop" = stops processing, for the applied and not-applied
	 * cases. Hover gives the full description.
	 */
	private HorizontalLayout nextIndicator(PolicyRuleGroupItem item) {
		Span wndSlash = new Span("/");
		wndSlash.addClassName("secondary-text");
		HorizontalLayout wndLayout = new HorizontalLayout(
			nextIcon(item.isNextIfApplied()), wndSlash, nextIcon(item.isNextIfNotApplied()));
		wndLayout.setPadding(false);
		wndLayout.setSpacing(false);
		wndLayout.getStyle().set("gap", "4px");
		wndLayout.setAlignItems(Alignment.CENTER);
		wndLayout.setJustifyContentMode(JustifyContentMode.CENTER);
		return wndLayout;
	}

	/** A green play icon (continues) or red stop icon (stops). */
	private static Icon nextIcon(boolean continues) {
		// For example, a group with next-if-applied true and next-if-not-applied false renders a
		// green play icon, a slash, then a red stop icon.
		Icon wndIcon = (continues ? VaadinIcon.PLAY : VaadinIcon.STOP).create();
		wndIcon.setColor(continues ? "var(--aura-green, #15803d)" : "var(--aura-red, #dc2626)");
		wndIcon.getStyle().set("width", "var(--vaadin-icon-size, 1rem)").set("height", "var(--vaadin-icon-size, 1rem)");
		return wndIcon;
	}

	private static String nextLabel(boolean continues) {
		return continues ? "go to the next rules group" : "stop processing";
	}

	private Checkbox rowCheckbox(PolicyRuleGroupItem item) {
		Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.getId()));
		wndCheckbox.addValueChangeListener(e -> {
			// Compared against Boolean.TRUE so a null value counts as unchecked.
			if (Boolean.TRUE.equals(e.getValue())) {
				selectedIds.add(item.getId());
			} else {
				selectedIds.remove(item.getId());
			}
			// Refreshing just this row re-runs the part name generator so its highlight follows
			// the checkbox.
			dataProvider.refreshItem(item);
			updateToolbar();
		});
		return wndCheckbox;
	}

	private ToggleSwitch activeToggle(PolicyRuleGroupItem item) {
		return new ToggleSwitch(item.isActive(), "Active", active -> setActive(item, active));
	}

	/** Persists the toggled state immediately and keeps the item in sync. */
	private void setActive(PolicyRuleGroupItem item, boolean active) {
		// The local item is changed before the service call so the grid row and the stored state
		// agree; no refresh here because the toggle already shows the new value.
		item.setActive(active);
		rulesService.updateGroupActive(item.getId(), active);
	}

	private void openDetails(PolicyRuleGroupItem item) {
		UI.getCurrent().navigate(PolicyRuleListView.class, new RouteParameters("groupId", item.getId()));
	}

	private List<PolicyRuleGroupItem> selectedItems() {
		// Filters items rather than iterating selectedIds, so the result follows grid order, not
		// the order in which rows were checked.
		return items.stream().filter(item -> selectedIds.contains(item.getId())).toList();
	}

	private void updateToolbar() {
		List<PolicyRuleGroupItem> selected = selectedItems();
		boolean single = selected.size() == 1;
		wndMenuItemEdit.setEnabled(single);
		wndMenuItemClone.setEnabled(single);
		wndMenuItemRemove.setEnabled(!selected.isEmpty());
		wndMenuItemToggle.setEnabled(!selected.isEmpty());

		if (single) {
			// Example with three groups: index 0 disables Move Up and enables Move Down (0 < 2);
			// index 2 enables Move Up and disables Move Down.
			int idx = items.indexOf(selected.get(0));
			wndButtonMoveUp.setEnabled(idx > 0);
			wndButtonMoveDown.setEnabled(idx < items.size() - 1);
		} else {
			wndButtonMoveUp.setEnabled(false);
			wndButtonMoveDown.setEnabled(false);
		}
	}

	private void updateTotal() {
		wndTotal.setText("Total: " + items.size());
	}

	/** Moves the single selected group by one position up (-1) or down (+1). */
	private void moveSelected(int offset) {
		List<PolicyRuleGroupItem> selected = selectedItems();
		if (selected.size() != 1) {
			return;
		}
		// Example: with three groups and the last one selected, Move Down gives idx 2 and target
		// 3, which is not below items.size() and so returns without change.
		int idx = items.indexOf(selected.get(0));
		int target = idx + offset;
		if (idx < 0 || target < 0 || target >= items.size()) {
			return;
		}
		// The local order is swapped first and then the whole list is passed to the service, so
		// the stored order is rewritten from the grid's order.
		Collections.swap(items, idx, target);
		rulesService.saveGroupOrder(items);
		dataProvider.refreshAll();
		updateToolbar();
	}

	private void editSelected() {
		// The menu item is enabled only for a single selection; findFirst still picks the topmost
		// checked group if more are selected.
		selectedItems()
			.stream()
			.findFirst()
			.ifPresent(item -> UI.getCurrent().navigate(PolicyRuleGroupFormView.class,
				new RouteParameters(Map.of("mode", "edit",
					"groupId", item.getId()))));
	}

	private void cloneSelected() {
		selectedItems()
			.stream()
			.findFirst()
			.ifPresent(item -> UI.getCurrent().navigate(PolicyRuleGroupFormView.class,
				new RouteParameters(Map.of("mode", "clone",
					"groupId", item.getId()))));
	}

	private void removeSelected() {
		List<PolicyRuleGroupItem> selected = selectedItems();
		if (selected.isEmpty()) {
			return;
		}
		// The suffix switches between singular and plural wording to match the count of selected
		// groups.
		ConfirmRemoveDialog.open(
			ConfirmRemoveDialog.selectionMessage("policy rule group", "policy rule groups",
				selected.stream().map(PolicyRuleGroupItem::getName).toList())
				+ (selected.size() == 1
					? " Its rules are removed as well."
					: " Their rules are removed as well."),
			ZrHelpPage.POLICY_RULES_GROUPS,
			() -> {
				// The removal runs in the dialog callback and uses the selection captured when the
				// dialog was opened; the service removes each group first, then the local list,
				// selection and counters are brought in line.
				selected.forEach(item -> rulesService.removeGroup(item.getId()));
				items.removeIf(item -> selectedIds.contains(item.getId()));
				selectedIds.clear();
				dataProvider.refreshAll();
				updateToolbar();
				updateTotal();
			});
	}

	private void removeAllGroups() {
		if (items.isEmpty()) {
			return;
		}
		ConfirmRemoveDialog.open(
			ConfirmRemoveDialog.allMessage("policy rule groups") + " Their rules are removed as well.",
			ZrHelpPage.POLICY_RULES_GROUPS,
			() -> {
				// One service call removes every group, after which the local list and selection
				// are emptied to match instead of being reloaded.
				rulesService.removeAllGroups();
				items.clear();
				selectedIds.clear();
				dataProvider.refreshAll();
				updateToolbar();
				updateTotal();
			});
	}

	private void toggleSelected() {
		// Each selected group is flipped on its own and persisted through setActive; one refresh
		// afterwards redraws all the toggles.
		selectedItems().forEach(item -> setActive(item, !item.isActive()));
		dataProvider.refreshAll();
	}

	private void setActiveAll(boolean active) {
		// The service sets the state of all groups in one call, and the local items are updated to
		// the same value so the grid matches without a reload.
		rulesService.setAllGroupsActive(active);
		items.forEach(item -> item.setActive(active));
		dataProvider.refreshAll();
	}

}
