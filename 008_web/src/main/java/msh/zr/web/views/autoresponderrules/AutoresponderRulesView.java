/*
 * Shows the autoresponder rules in a grid where the user ticks rows and then edits, clones,
 * removes, toggles, reorders or bulk-changes rules. beforeEnter reloads the rule list from
 * AutoresponderRulesService each time the route is entered. The grid reads that same list through
 * a ListDataProvider, so each change to it is followed by refreshAll or refreshItem. Ticked rows
 * are tracked as rule ids in selectedIds instead of the grid's own selection, and updateToolbar
 * derives menu and button enablement from that set. Every change is sent to the service and copied
 * into the local items.
 */
package msh.zr.web.views.autoresponderrules;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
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
import java.util.Objects;
import java.util.Set;

import msh.app.lib.settings.RuleType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.AutoresponderRulesService;
import msh.zr.web.service.RulesProcessingService;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.ConfirmRemoveDialog;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.ToggleSwitch;
import msh.zr.web.views.rulesprocessing.RulesProcessingNotice;
import msh.zr.web.views.templates.TemplateItem;

@Route(value = "autoresponder-rules", layout = MainLayout.class)
@PageTitle("Autoresponder Rules - MSH Zimbra Rules")
@PermitAll
public class AutoresponderRulesView extends VerticalLayout implements BeforeEnterObserver {

    private final AutoresponderRulesService rulesService;
    private final transient RulesProcessingService rulesProcessingService;
    private final RulesProcessingNotice wndNoticeRulesProcessing = new RulesProcessingNotice();
    private final TemplatesService templatesService;

    /**
     * Backing list for the grid; its order is both the displayed order and the order handed to
     * saveRulesOrder.
     */
    private final List<AutoresponderRuleItem> items = new ArrayList<>();
    /**
     * Wraps items directly, so changes to items reach the grid only after a refresh call.
     */
    private final ListDataProvider<AutoresponderRuleItem> dataProvider = new ListDataProvider<>(items);
    private final Grid<AutoresponderRuleItem> wndGrid = new Grid<>();

    // Rules selected in the per-row checkboxes (order-independent).
    private final Set<String> selectedIds = new HashSet<>();

    private final Span wndTotal = new Span();

    private final Button wndButtonMoveUp = new Button("Move Up", VaadinIcon.ARROW_UP.create());
    private final Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());

    /**
     * Assigned in buildToolbar; updateToolbar dereferences these, so it can only run once
     * buildToolbar has set them, which the constructor guarantees by building the toolbar inside
     * its first add call.
     */
    private MenuItem wndMenuItemEdit;
    private MenuItem wndMenuItemClone;
    private MenuItem wndMenuItemRemove;
    private MenuItem wndMenuItemToggle;

    public AutoresponderRulesView(AutoresponderRulesService rulesService,
                                  TemplatesService templatesService,
                                  RulesProcessingService rulesProcessingService) {
        this.rulesService = rulesService;
        this.rulesProcessingService = rulesProcessingService;
        this.templatesService = templatesService;

        setSizeFull();

        wndTotal.addClassName("secondary-text");

        add(
                OnlineHelpLinks.header("Autoresponder Rules", ZrHelpPage.AUTORESPONDER_RULES),
                wndNoticeRulesProcessing,
                buildToolbar(),
                wndGrid,
                wndTotal);
        expand(wndGrid);
        // Runs after the grid is added to the layout; the columns it creates are captured so the
        // row click listener can tell them apart.
        buildGrid();
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Runs on every navigation to this route, so returning from the rule form shows current
        // data; the selection is cleared because the ticked ids may no longer exist after a
        // reload.
        wndNoticeRulesProcessing.refresh(rulesProcessingService, RuleType.AUTORESPONDER);
        items.clear();
        items.addAll(rulesService.getRules());
        selectedIds.clear();
        dataProvider.refreshAll();
        updateToolbar();
        updateTotal();
    }

    private HorizontalLayout buildToolbar() {
        Button wndButtonAddRule = new Button("Add Rule...", VaadinIcon.PLUS.create());
        wndButtonAddRule.addClickListener(e -> UI.getCurrent().navigate(AutoresponderRuleFormView.class,
                new RouteParameters("mode", "add")));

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

        // With nothing ticked yet, this disables Edit, Clone, Remove, Enable / Disable and both
        // move buttons.
        updateToolbar();

        HorizontalLayout toolbar = new HorizontalLayout(
                wndButtonAddRule,
                wndMenuBarActions,
                wndButtonMoveUp,
                wndButtonMoveDown);
        toolbar.setAlignItems(Alignment.CENTER);
        toolbar.setPadding(true);
        return toolbar;
    }

    private void buildGrid() {
        Grid.Column<AutoresponderRuleItem> wndCheckboxColumn = wndGrid.addComponentColumn(this::rowCheckbox)
                .setAutoWidth(true).setFlexGrow(0);
        Grid.Column<AutoresponderRuleItem> wndActiveColumn = wndGrid.addComponentColumn(this::activeToggle)
                .setHeader("Active").setWidth("90px").setFlexGrow(0);
        wndGrid.addColumn(AutoresponderRuleItem::getName).setHeader("Rule Name").setAutoWidth(true);
        wndGrid.addColumn(this::templateName).setHeader("Template").setAutoWidth(true);

        wndGrid.setDataProvider(dataProvider);
        wndGrid.setSizeFull();
        // Built-in selection is off; the row highlight comes from the part name generator below,
        // driven by selectedIds.
        wndGrid.setSelectionMode(Grid.SelectionMode.NONE);
        wndGrid.addClassName("clickable-rows");
        // The part name is recomputed only when a row is refreshed, which is why the checkbox
        // listener calls refreshItem.
        wndGrid.setPartNameGenerator(item -> selectedIds.contains(item.getId()) ? "selected-row" : null);

        // Clicking a row opens the rule for editing; the checkbox and Active toggle
        // cells keep their own behaviour.
        wndGrid.addItemClickListener(e -> {
            // Compares column references, so clicks inside the checkbox or Active cells never
            // navigate away.
            if (e.getColumn() != wndCheckboxColumn && e.getColumn() != wndActiveColumn) {
                openDetails(e.getItem());
            }
        });
    }

    private Checkbox rowCheckbox(AutoresponderRuleItem item) {
        // The initial value comes from selectedIds, so rows re-rendered after refreshAll keep
        // their tick state.
        Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.getId()));
        wndCheckbox.addValueChangeListener(e -> {
            if (Boolean.TRUE.equals(e.getValue())) {
                selectedIds.add(item.getId());
            } else {
                selectedIds.remove(item.getId());
            }
            // Re-renders this row so its "selected-row" part name follows the new tick state.
            dataProvider.refreshItem(item);
            updateToolbar();
        });
        return wndCheckbox;
    }

    private ToggleSwitch activeToggle(AutoresponderRuleItem item) {
        // The callback only saves the change; the row is not refreshed because the switch already
        // shows the new state.
        return new ToggleSwitch(item.isActive(), "Active", active -> setActive(item, active));
    }

    private void setActive(AutoresponderRuleItem item, boolean active) {
        // The local item is updated along with the service, so later renders of this row agree
        // with the saved value.
        item.setActive(active);
        rulesService.updateRuleActive(item.getId(), active);
    }

    private void openDetails(AutoresponderRuleItem item) {
        UI.getCurrent().navigate(AutoresponderRuleFormView.class,
                new RouteParameters(Map.of("mode", "edit", "ruleId", item.getId())));
    }

    private List<AutoresponderRuleItem> selectedItems() {
        // Returns rules in list order, not tick order; ids in selectedIds that match no item are
        // ignored.
        return items.stream().filter(item -> selectedIds.contains(item.getId())).toList();
    }

    private void updateToolbar() {
        List<AutoresponderRuleItem> selected = selectedItems();
        // Edit and Clone act on one rule only, so they need exactly one ticked row.
        boolean single = selected.size() == 1;

        wndMenuItemEdit.setEnabled(single);
        wndMenuItemClone.setEnabled(single);
        wndMenuItemRemove.setEnabled(!selected.isEmpty());
        wndMenuItemToggle.setEnabled(!selected.isEmpty());

        if (single) {
            // With three rules and the middle one ticked, idx is 1 and both buttons are enabled;
            // ticking the first rule gives idx 0, which disables Move Up.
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

    // Positions are determined by the rule order in the list: swap the selected
    // rule with its neighbour and persist the new order.
    private void moveSelected(int offset) {
        List<AutoresponderRuleItem> selected = selectedItems();
        if (selected.size() != 1) {
            return;
        }

        int idx = items.indexOf(selected.get(0));
        int target = idx + offset;
        // Guards against an item missing from the list and against moving past either end; for
        // example, idx 2 in a list of three with offset 1 gives target 3 and returns.
        if (idx < 0 || target < 0 || target >= items.size()) {
            return;
        }

        Collections.swap(items, idx, target);
        // The whole reordered list is sent, so the service receives the complete order and not
        // just the two swapped rules.
        rulesService.saveRulesOrder(items);
        dataProvider.refreshAll();
        // The moved rule's position changed, so the move buttons must be evaluated again.
        updateToolbar();
    }

    private String templateName(AutoresponderRuleItem item) {
        // A rule with no template shows a blank cell, and an id that findById cannot resolve shows
        // "(missing)"; the lookup runs once per rendered row.
        if (Objects.isNull(item.getTemplateId())) {
            return "";
        }
        return templatesService.findById(item.getTemplateId())
                .map(TemplateItem::getName)
                .orElse("(missing)");
    }

    private void editSelected() {
        // The menu item is enabled only for a single ticked rule, and findFirst picks that rule;
        // an empty selection does nothing.
        selectedItems().stream().findFirst().ifPresent(this::openDetails);
    }

    private void cloneSelected() {
        selectedItems().stream().findFirst()
                .ifPresent(item -> UI.getCurrent().navigate(AutoresponderRuleFormView.class,
                        new RouteParameters(Map.of("mode", "clone", "ruleId", item.getId()))));
    }

    private void removeSelected() {
        List<AutoresponderRuleItem> selected = selectedItems();
        if (selected.isEmpty()) {
            return;
        }
        // The ticked rules are captured before the dialog opens; the callback, and so the removal,
        // runs only when the user confirms.
        ConfirmRemoveDialog.open(
                ConfirmRemoveDialog.selectionMessage("autoresponder rule", "autoresponder rules",
                        selected.stream().map(AutoresponderRuleItem::getName).toList()),
                ZrHelpPage.AUTORESPONDER_RULES,
                () -> {
                    // Each captured rule is removed through the service one by one, then the local
                    // list is filtered by ticked id and the total is recounted.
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
        ConfirmRemoveDialog.open(
                ConfirmRemoveDialog.allMessage("autoresponder rules"),
                ZrHelpPage.AUTORESPONDER_RULES,
                () -> {
                    // One service call clears all rules, then the local list and selection are
                    // emptied to match.
                    rulesService.removeAllRules();
                    items.clear();
                    selectedIds.clear();
                    dataProvider.refreshAll();
                    updateToolbar();
                    updateTotal();
                });
    }

    private void toggleSelected() {
        // Each ticked rule flips on its own, so with one active and one inactive rule ticked, the
        // two swap states and do not become equal.
        selectedItems().forEach(item -> setActive(item, !item.isActive()));
        // Rebuilds the Active switches to show the flipped values; the toolbar is left as is
        // because the selection has not changed.
        dataProvider.refreshAll();
    }

    private void setActiveAll(boolean active) {
        // A single service call sets every stored rule, and the local items are updated to match
        // without a reload.
        rulesService.setAllRulesActive(active);
        items.forEach(item -> item.setActive(active));
        dataProvider.refreshAll();
    }
}
