/*
 * A Vaadin route that lists signature rules in a grid and lets the user select, reorder, toggle,
 * remove and open them. Each time the view is entered it reloads the rules from
 * SignatureRulesService into a local list and clears the selection. Selection is tracked by rule
 * id in a set, not by the grid's own selection. Toolbar enablement is always recomputed from that
 * set. Each change is sent to the service first and then mirrored in the local list before the
 * grid is refreshed. Add, edit and clone navigate to SignatureRuleFormView with route parameters.
 */
package msh.zr.web.views.signaturerules;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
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
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.RulesProcessingService;
import msh.zr.web.service.SignatureRulesService;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.ConfirmRemoveDialog;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.ToggleSwitch;
import msh.zr.web.views.rulesprocessing.RulesProcessingNotice;
import msh.zr.web.views.templates.TemplateItem;

/**
 * The Signature Rules tab: a sequential list of signature rules with
 * selection checkboxes, active toggles and toolbar actions to add, edit,
 * clone, remove, enable/disable and reorder rules.
 */
@PageTitle("Signature Rules - MSH Zimbra Rules")
@Route(value = "signature-rules", layout = MainLayout.class)
@PermitAll
public class SignatureRulesView extends VerticalLayout implements BeforeEnterObserver {

	private final SignatureRulesService rulesService;
	private final transient RulesProcessingService rulesProcessingService;
	private final RulesProcessingNotice wndNoticeRulesProcessing = new RulesProcessingNotice();		
	private final TemplatesService templatesService;

	/**
	 * The data provider is built over this same list, so changing it and calling refreshAll
	 * updates the grid without creating a new provider.
	 */
	private final List<SignatureRuleItem> items = new ArrayList<>();
	private final ListDataProvider<SignatureRuleItem> dataProvider = new ListDataProvider<>(items);
	private final Grid<SignatureRuleItem> wndGrid = new Grid<>();
	/**
	 * Holds the ids of checked rows; rows are re-rendered from it, so a checkmark survives a
	 * refresh.
	 */
	private final Set<String> selectedIds = new HashSet<>();

	private final Span wndTotal = new Span();
	private final Button wndButtonMoveUp = new Button("Move Up", VaadinIcon.ARROW_UP.create());
	private final Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());

	/**
	 * These are assigned in buildToolbar and used by updateToolbar, so buildToolbar must run
	 * before any call to updateToolbar.
	 */
	private MenuItem wndMenuItemEdit, wndMenuItemClone, wndMenuItemRemove, wndMenuItemToggle;

	public SignatureRulesView(SignatureRulesService rulesService,
			TemplatesService templatesService,
			RulesProcessingService rulesProcessingService) {
		this.rulesService = rulesService;
		this.rulesProcessingService = rulesProcessingService;
		this.templatesService = templatesService;

		setSizeFull();

		wndTotal.addClassName("secondary-text");

		// buildToolbar runs here, during the constructor, so the menu items exist before
		// beforeEnter calls updateToolbar.
		add(OnlineHelpLinks.header("Signature Rules", ZrHelpPage.SIGNATURE_RULES), wndNoticeRulesProcessing, buildToolbar(), wndGrid, wndTotal);

		expand(wndGrid);

		buildGrid();
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Rules are reloaded on every entry, so changes saved in the form view appear when the
		// user returns. The selection is dropped because the stored ids may no longer exist.
		wndNoticeRulesProcessing.refresh(rulesProcessingService, RuleType.SIGNATURE);
		items.clear();
		items.addAll(rulesService.getRules());
		selectedIds.clear();
		dataProvider.refreshAll();
		updateToolbar();
		updateTotal();
	}

	// --- toolbar ---

	private HorizontalLayout buildToolbar() {
		Button wndButtonAddRule = new Button("Add Rule...", VaadinIcon.PLUS.create());
		wndButtonAddRule.addClickListener(e -> UI.getCurrent().navigate(
				SignatureRuleFormView.class, new RouteParameters("mode", "add")));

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

		wndButtonMoveUp.addClickListener(e -> moveSelected(-1));
		wndButtonMoveDown.addClickListener(e -> moveSelected(1));

		// At construction the selection is empty, so this disables Edit, Clone, Remove, Toggle and
		// both move buttons.
		updateToolbar();

		HorizontalLayout toolbar = new HorizontalLayout(
				wndButtonAddRule, wndMenuBarActions, wndButtonMoveUp, wndButtonMoveDown);
		toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
		toolbar.setPadding(true);
		return toolbar;
	}

	// --- grid ---

	private void buildGrid() {
		// The checkbox and active columns are kept in locals so the click listener can tell them
		// apart by identity.
		Grid.Column<SignatureRuleItem> wndCheckboxColumn = wndGrid
				.addComponentColumn(this::rowCheckbox).setAutoWidth(true).setFlexGrow(0);
		Grid.Column<SignatureRuleItem> wndActiveColumn = wndGrid
				.addComponentColumn(this::activeToggle).setHeader("Active")
				.setWidth("90px").setFlexGrow(0);
		wndGrid.addColumn(SignatureRuleItem::getName).setHeader("Rule Name").setAutoWidth(true);
		wndGrid.addColumn(this::templateName).setHeader("Template").setAutoWidth(true);

		wndGrid.setDataProvider(dataProvider);
		wndGrid.setSizeFull();
		// The built-in selection is disabled; the checkboxes and selectedIds provide selection,
		// and the part name generator highlights the checked rows.
		wndGrid.setSelectionMode(Grid.SelectionMode.NONE);
		wndGrid.addClassName("clickable-rows");
		wndGrid.setPartNameGenerator(item ->
				selectedIds.contains(item.getId()) ? "selected-row" : null);
		wndGrid.addItemClickListener(e -> {
			// Clicks on the checkbox and the active toggle must not open the editor.
			if (e.getColumn() != wndCheckboxColumn && e.getColumn() != wndActiveColumn) {
				openDetails(e.getItem());
			}
		});
	}

	private Checkbox rowCheckbox(SignatureRuleItem item) {
		// The initial value comes from selectedIds rather than from any state of an earlier
		// component.
		Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.getId()));
		wndCheckbox.addValueChangeListener(e -> {
			if (Boolean.TRUE.equals(e.getValue())) {
				selectedIds.add(item.getId());
			} else {
				selectedIds.remove(item.getId());
			}
			// Refreshing the item reruns the part name generator, so the row highlight follows the
			// checkbox.
			dataProvider.refreshItem(item);
			updateToolbar();
		});
		return wndCheckbox;
	}

	private ToggleSwitch activeToggle(SignatureRuleItem item) {
		return new ToggleSwitch(item.isActive(), "Active", active -> setActive(item, active));
	}

	/**
	 * The local item is updated first, then the change is persisted by id; the grid is not
	 * refreshed here.
	 */
	private void setActive(SignatureRuleItem item, boolean active) {
		item.setActive(active);
		rulesService.updateRuleActive(item.getId(), active);
	}

	// --- details ---

	private void openDetails(SignatureRuleItem item) {
		// Map.of rejects null values, so the rule must have a non-null id.
		UI.getCurrent().navigate(SignatureRuleFormView.class,
				new RouteParameters(Map.of(
						"mode", "edit",
						"ruleId", item.getId())));
	}
	
	// --- actions ---

	private List<SignatureRuleItem> selectedItems() {
		// The result follows list order, not the order of clicks. Ids with no matching item are
		// ignored.
		return items.stream().filter(item -> selectedIds.contains(item.getId())).toList();
	}

	private void updateToolbar() {
		List<SignatureRuleItem> selected = selectedItems();
		// Edit and Clone need exactly one selected rule; Remove and Enable/Disable need at least
		// one.
		boolean single = selected.size() == 1;
		wndMenuItemEdit.setEnabled(single);
		wndMenuItemClone.setEnabled(single);
		wndMenuItemRemove.setEnabled(!selected.isEmpty());
		wndMenuItemToggle.setEnabled(!selected.isEmpty());
		if (single) {
			// For example, with 3 rules and the last one selected, idx is 2: Move Up is enabled (2
			// > 0) and Move Down is disabled (2 < 2 is false).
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

	private void moveSelected(int offset) {
		List<SignatureRuleItem> selected = selectedItems();
		if (selected.size() != 1) {
			return;
		}
		// indexOf matches by id because of the item's equality rule.
		int idx = items.indexOf(selected.get(0));
		int target = idx + offset;
		if (idx < 0 || target < 0 || target >= items.size()) {
			return;
		}
		// For example, with [A, B, C], B selected and offset 1, idx 1 is swapped with 2, giving
		// [A, C, B]. The whole new order is then saved. updateToolbar runs again because the
		// selected rule now sits last.
		Collections.swap(items, idx, target);
		rulesService.saveRulesOrder(items);
		dataProvider.refreshAll();
		updateToolbar();
	}
	
	private String templateName(SignatureRuleItem item) {
		// A rule with no template shows blank; a template id that the service cannot find shows
		// "(missing)".
		if (Objects.isNull(item.getTemplateId())) {
			return "";
		}
		return templatesService.findById(item.getTemplateId())
				.map(TemplateItem::getName)
				.orElse("(missing)");
	}

	private void editSelected() {
		// The menu item is enabled only for a single selection, so the first match is that rule.
		selectedItems().stream().findFirst().ifPresent(this::openDetails);
	}

	private void cloneSelected() {
		selectedItems().stream().findFirst().ifPresent(item -> UI.getCurrent().navigate(
				SignatureRuleFormView.class,
				new RouteParameters(Map.of("mode", "clone",
						"ruleId", item.getId()))));
	}

	private void removeSelected() {
		List<SignatureRuleItem> selected = selectedItems();
		if (selected.isEmpty()) {
			return;
		}
		// Nothing is removed until the user confirms. The callback uses the selection captured
		// here.
		ConfirmRemoveDialog.open(ConfirmRemoveDialog.selectionMessage(
						"signature rule", "signature rules",
						selected.stream().map(SignatureRuleItem::getName).toList()), ZrHelpPage.SIGNATURE_RULES,
				() -> {
					// Each rule is removed in the service by id, and then the local rows matching
					// the selection are dropped.
					selected.forEach(item -> rulesService.removeRule(item.getId()));
					items.removeIf(item -> selectedIds.contains(item.getId()));
					selectedIds.clear();
					dataProvider.refreshAll();
					updateToolbar();
					updateTotal();
				});
	}

	private void removeAllRules() {
		// With no rules, no confirmation dialog is shown.
		if (items.isEmpty()) {
			return;
		}
		ConfirmRemoveDialog.open(ConfirmRemoveDialog.allMessage("signature rules"), ZrHelpPage.SIGNATURE_RULES, () -> {
			rulesService.removeAllRules();
			items.clear();
			selectedIds.clear();
			dataProvider.refreshAll();
			updateToolbar();
			updateTotal();
		});
	}

	private void toggleSelected() {
		// Each selected rule is flipped on its own and persisted through setActive, so mixed
		// states stay mixed. The selection is kept.
		selectedItems().forEach(item -> setActive(item, !item.isActive()));
		dataProvider.refreshAll();
	}

	private void setActiveAll(boolean active) {
		// A single service call covers all rules; the local items are then changed to match.
		rulesService.setAllRulesActive(active);
		items.forEach(item -> item.setActive(active));
		dataProvider.refreshAll();
	}
}
