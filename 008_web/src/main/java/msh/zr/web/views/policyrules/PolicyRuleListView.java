/*
 * Shows the rules of one policy-rules group in a grid and lets the user check rows, reorder them,
 * switch them on or off, remove them, or open the form view to add, edit or clone a rule.
 * beforeEnter reads the group id from the route and reloads the shared items list, which is the
 * data provider's backing list, so each change edits that list, persists it through the rules
 * service and then refreshes the provider. selectedIds holds the ids of checked rows, and
 * updateToolbar derives the enabled state of the Actions entries and move buttons from it after
 * selection or order changes. The two radio groups save the group's next-action settings whenever
 * the user changes either of them.
 */
package msh.zr.web.views.policyrules;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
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
import java.util.Optional;
import java.util.Set;

import msh.app.lib.settings.RuleType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.PolicyRulesService;
import msh.zr.web.service.RulesProcessingService;
import msh.zr.web.views.Breadcrumb;
import msh.zr.web.views.ConfirmRemoveDialog;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.ToggleSwitch;
import msh.zr.web.views.rulesprocessing.RulesProcessingNotice;

// Rules of a single policy-rules group: add/edit/clone/remove, enable/disable (single + all)
// via an Actions dropdown, up/down reordering and click-row-to-details.
@Route(value = "policy-rules/:groupId/rules", layout = MainLayout.class)
@PageTitle("Policy Rules - MSH Zimbra Rules")
@PermitAll
public class PolicyRuleListView extends VerticalLayout implements BeforeEnterObserver {

    private final PolicyRulesService rulesService;
    private final transient RulesProcessingService rulesProcessingService;
    private final RulesProcessingNotice wndNoticeRulesProcessing = new RulesProcessingNotice();
    /**
     * Backing list of the grid; its order is the display order and the order handed to
     * saveRulesOrder when a rule is moved.
     */
    private final List<PolicyRuleItem> items = new ArrayList<>();
    /**
     * Wraps the items list itself, so edits to items only reach the grid after refreshAll or
     * refreshItem.
     */
    private final ListDataProvider<PolicyRuleItem> dataProvider = new ListDataProvider<>(items);
    private final Grid<PolicyRuleItem> wndGrid = new Grid<>();
    private final H2 wndTitle = new H2();
    private final Span wndBreadcrumbCurrent = new Span();
    /**
     * Ids of checkbox-ticked rows; selectedItems filters items through this set, so an id with no
     * matching row is ignored.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private final Span wndTotal = new Span();

    private final Button wndButtonMoveUp = new Button("Move Up", VaadinIcon.ARROW_UP.create());
    private final Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());
    private final RadioButtonGroup<Boolean> wndRadioNextIfApplied = new RadioButtonGroup<>();
    private final RadioButtonGroup<Boolean> wndRadioNextIfNotApplied = new RadioButtonGroup<>();
    /**
     * Assigned in buildToolbar and dereferenced by updateToolbar, so buildToolbar must run before
     * any call to updateToolbar.
     */
    private MenuItem wndMenuItemEdit;
    private MenuItem wndMenuItemClone;
    private MenuItem wndMenuItemRemove;
    private MenuItem wndMenuItemToggle;

    /**
     * Set in beforeEnter and read lazily by navigation lambdas and service calls; empty string
     * when the route has no groupId.
     */
    private String groupId;

    public PolicyRuleListView(PolicyRulesService rulesService, RulesProcessingService rulesProcessingService) {
        this.rulesService = rulesService;
        this.rulesProcessingService = rulesProcessingService;
        setSizeFull();
        wndTotal.addClassName("secondary-text");

        // buildToolbar runs while the children are built here, which assigns the menu items before
        // buildGrid or beforeEnter use them.
        add(OnlineHelpLinks.header(wndTitle, ZrHelpPage.POLICY_RULES),
            new Breadcrumb().link("Policy Rules", PolicyRulesView.class).current(wndBreadcrumbCurrent),
            wndNoticeRulesProcessing,
            buildToolbar(), wndGrid, buildNextActionPanel(), wndTotal);
        // Lets the grid take the remaining vertical space between toolbar and bottom panels.
        expand(wndGrid);

        buildGrid();
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        wndNoticeRulesProcessing.refresh(rulesProcessingService, RuleType.POLICY);
        // A missing route parameter becomes an empty id, which then flows into getGroup and
        // getRules unchanged.
        groupId = event.getRouteParameters().get("groupId").orElse("");
        Optional<PolicyRuleGroupItem> group = rulesService.getGroup(groupId);
        // When the group is not found the title falls back to "Rules" and both radios below
        // default to TRUE.
        String title = group.map(PolicyRuleGroupItem::getName).orElse("Rules");
        wndTitle.setText(title);
        wndBreadcrumbCurrent.setText(title);
        wndRadioNextIfApplied.setValue(group.map(PolicyRuleGroupItem::isNextIfApplied).orElse(Boolean.TRUE));
        wndRadioNextIfNotApplied.setValue(group.map(PolicyRuleGroupItem::isNextIfNotApplied).orElse(Boolean.TRUE));
        // The list is refilled in place rather than replaced because the data provider keeps a
        // reference to this exact list.
        items.clear();
        items.addAll(rulesService.getRules(groupId));
        // Checked ids from a previously shown group must not carry over to the new one.
        selectedIds.clear();
        dataProvider.refreshAll();
        updateToolbar();
        updateTotal();
    }

    private HorizontalLayout buildNextActionPanel() {
        configureNextRadio(wndRadioNextIfApplied, "If at least one rule is applied");
        configureNextRadio(wndRadioNextIfNotApplied, "If no rules are applied");

        HorizontalLayout wndPanel = new HorizontalLayout(wndRadioNextIfApplied, wndRadioNextIfNotApplied);
        wndPanel.setPadding(false);
        wndPanel.setSpacing(true);
        return wndPanel;
    }

    /**
     * Both radios use TRUE for continuing to the next group and FALSE for stopping, shown with the
     * labels generated below.
     */
    private void configureNextRadio(RadioButtonGroup<Boolean> wndRadio, String label) {
        wndRadio.setLabel(label);
        wndRadio.setItems(Boolean.TRUE, Boolean.FALSE);
        wndRadio.setItemLabelGenerator(value ->
                Objects.equals(value, Boolean.TRUE) ? "Go to the next rules group" : "Stop processing more rules");
        wndRadio.addValueChangeListener(e -> {
            // setValue calls in beforeEnter also fire this listener but not from the client, so
            // loading a group never writes back; a user change saves both radios' current values
            // together.
            if (e.isFromClient()) {
                rulesService.updateGroupNextAction(groupId,
                        Boolean.TRUE.equals(wndRadioNextIfApplied.getValue()),
                        Boolean.TRUE.equals(wndRadioNextIfNotApplied.getValue()));
            }
        });
    }

    private HorizontalLayout buildToolbar() {
        Button wndButtonAddRule = new Button("Add Rule...", VaadinIcon.PLUS.create());
        // groupId is read when the button is clicked, so it reflects the route last entered rather
        // than the value at construction.
        wndButtonAddRule.addClickListener(e ->
                UI.getCurrent().navigate(PolicyRuleFormView.class,
                        new RouteParameters(Map.of("groupId", groupId, "mode", "add"))));

        MenuBar wndMenuBarActions = new MenuBar();
        MenuItem actionsRoot = wndMenuBarActions.addItem("Actions");
        SubMenu subMenu = actionsRoot.getSubMenu();
        wndMenuItemEdit = subMenu.addItem("Edit...",
                e -> editSelected());
        wndMenuItemClone = subMenu.addItem("Clone...",
                e -> cloneSelected());
        subMenu.addSeparator();
        wndMenuItemRemove = subMenu.addItem("Remove",
                e -> removeSelected());
        subMenu.addItem("Remove All",
                e -> removeAllRules());
        subMenu.addSeparator();
        wndMenuItemToggle = subMenu.addItem("Enable / Disable",
                e -> toggleSelected());
        subMenu.addItem("Enable All",
                e -> setActiveAll(true));
        subMenu.addItem("Disable All",
                e -> setActiveAll(false));

        // Offsets -1 and 1 swap the single checked rule with its upper or lower neighbour.
        wndButtonMoveUp.addClickListener(e -> moveSelected(-1));
        wndButtonMoveDown.addClickListener(e -> moveSelected(1));
        // At this point nothing is checked and items is empty, so every selection-dependent
        // control starts disabled.
        updateToolbar();

        HorizontalLayout toolbar = new HorizontalLayout(wndButtonAddRule, wndMenuBarActions, wndButtonMoveUp, wndButtonMoveDown);
        toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        toolbar.setPadding(true);
        return toolbar;
    }

    private void buildGrid() {
        // Both component columns are kept so the click listener can tell clicks on them apart from
        // clicks on ordinary cells.
        Grid.Column<PolicyRuleItem> wndCheckboxColumn =
                wndGrid.addComponentColumn(this::rowCheckbox)
                        .setAutoWidth(true).setFlexGrow(0);
        Grid.Column<PolicyRuleItem> wndActiveColumn =
                wndGrid.addComponentColumn(this::activeToggle)
                        .setHeader("Active").setWidth("90px").setFlexGrow(0);
        wndGrid.addColumn(PolicyRuleItem::getName).setHeader("Rule Name").setAutoWidth(true);
        wndGrid.addComponentColumn(this::nextIndicator)
                .setHeader("Next")
                .setTextAlign(ColumnTextAlign.CENTER)
                .setWidth("110px").setFlexGrow(0)
                .setTooltipGenerator(rule ->
                        "Applied: %s / Not applied: %s".formatted(
                                nextLabel(rule.isNextIfApplied()), nextLabel(rule.isNextIfNotApplied())));

        wndGrid.setDataProvider(dataProvider);
        wndGrid.setSizeFull();
        // Built-in grid selection is off; selection lives in selectedIds and is driven by the row
        // checkboxes.
        wndGrid.setSelectionMode(Grid.SelectionMode.NONE);
        wndGrid.addClassName("clickable-rows");
        // Highlight the checkbox-selected rows.
        wndGrid.setPartNameGenerator(item ->
                selectedIds.contains(item.getId()) ? "selected-row" : null);
        // Clicking the checkbox or active toggle must not open the details, otherwise every tick
        // or toggle would navigate away.
        wndGrid.addItemClickListener(e -> {
            if (e.getColumn() != wndCheckboxColumn && e.getColumn() != wndActiveColumn) {
                openDetails(e.getItem());
            }
        });
    }

    /**
     * Shows the applied setting, a slash, then the not-applied setting; a rule with true and false
     * renders as a play icon, slash, stop icon.
     */
    private HorizontalLayout nextIndicator(PolicyRuleItem item) {
        Span wndSlash = new Span("/");
        wndSlash.addClassName("secondary-text");
        HorizontalLayout wndLayout = new HorizontalLayout(nextIcon(item.isNextIfApplied()), wndSlash,
                nextIcon(item.isNextIfNotApplied()));
        wndLayout.setPadding(false);
        wndLayout.setSpacing(false);
        wndLayout.getStyle().set("gap", "4px");
        wndLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        wndLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        return wndLayout;
    }

    private static Icon nextIcon(boolean continues) {
        Icon wndIcon = (continues ? VaadinIcon.PLAY : VaadinIcon.STOP).create();
        // Colours use CSS variables with fixed fallbacks for themes that do not define them.
        wndIcon.setColor(continues ? "var(--aura-green, #15803d)" : "var(--aura-red, #dc2626)");
        wndIcon.getStyle()
                .set("width", "var(--vaadin-icon-size, 1rem)")
                .set("height", "var(--vaadin-icon-size, 1rem)");
        return wndIcon;
    }

    private static String nextLabel(boolean continues) {
        return continues ? "continue with the next rule" : "stop processing";
    }

    private Checkbox rowCheckbox(PolicyRuleItem item) {
        // The initial value comes from selectedIds so a row re-rendered by a refresh keeps its
        // tick.
        Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.getId()));
        wndCheckbox.addValueChangeListener(e -> {
            if (Boolean.TRUE.equals(e.getValue())) {
                selectedIds.add(item.getId());
            } else {
                selectedIds.remove(item.getId());
            }
            // refreshItem re-renders only this row, which reruns the part name generator so its
            // highlight follows the tick.
            dataProvider.refreshItem(item);
            updateToolbar();
        });
        return wndCheckbox;
    }

    private ToggleSwitch activeToggle(PolicyRuleItem item) {
        return new ToggleSwitch(item.isActive(), "Active", active -> setActive(item, active));
    }

    private void setActive(PolicyRuleItem item, boolean active) {
        // The in-memory item is updated before persisting so later refreshes and toggleSelected
        // see the new state without reloading.
        item.setActive(active);
        rulesService.updateRuleActive(item.getId(), active);
    }

    private void openDetails(PolicyRuleItem item) {
        UI.getCurrent().navigate(PolicyRuleFormView.class,
                new RouteParameters(Map.of("groupId", groupId, "mode", "edit", "ruleId", item.getId())));
    }

    /**
     * Result keeps list order, so a single selection's index in items can be looked up afterwards.
     */
    private List<PolicyRuleItem> selectedItems() {
        return items.stream().filter(item -> selectedIds.contains(item.getId())).toList();
    }

    private void updateToolbar() {
        List<PolicyRuleItem> selected = selectedItems();
        // With three rules and only the first checked, Move Up is disabled and Move Down enabled;
        // with the third checked, the reverse.
        boolean single = selected.size() == 1;
        wndMenuItemEdit.setEnabled(single);
        wndMenuItemClone.setEnabled(single);
        wndMenuItemRemove.setEnabled(!selected.isEmpty());
        wndMenuItemToggle.setEnabled(!selected.isEmpty());
        if (single) {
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

    /**
     * With items A, B, C, B checked and offset -1, idx 1 and target 0 give B, A, C, and the whole
     * reordered list is saved.
     */
    private void moveSelected(int offset) {
        List<PolicyRuleItem> selected = selectedItems();
        if (selected.size() != 1) {
            return;
        }
        int idx = items.indexOf(selected.get(0));
        int target = idx + offset;
        // Guards against a selection not found in items and against moving past either end.
        if (idx < 0 || target < 0 || target >= items.size()) {
            return;
        }
        Collections.swap(items, idx, target);
        rulesService.saveRulesOrder(items);
        dataProvider.refreshAll();
        // The moved rule's new index changes which move buttons are valid.
        updateToolbar();
    }

    private void editSelected() {
        // Uses the first checked rule; the menu entry is enabled only when exactly one is checked.
        selectedItems().stream().findFirst().ifPresent(this::openDetails);
    }

    private void cloneSelected() {
        selectedItems().stream().findFirst().ifPresent(item ->
                UI.getCurrent().navigate(PolicyRuleFormView.class,
                        new RouteParameters(Map.of("groupId", groupId, "mode", "clone", "ruleId", item.getId()))));
    }

    private void removeSelected() {
        List<PolicyRuleItem> selected = selectedItems();
        if (selected.isEmpty()) {
            return;
        }
        // The rules to remove are captured before the dialog opens; nothing changes unless the
        // user confirms.
        ConfirmRemoveDialog.open(ConfirmRemoveDialog.selectionMessage("policy rule", "policy rules",
                selected.stream().map(PolicyRuleItem::getName).toList()),
                ZrHelpPage.POLICY_RULES,
                () -> {
                    // One service call per rule, then the local list drops rows whose ids are
                    // still in selectedIds.
                    selected.forEach(item -> rulesService.removeRule(item.getId()));
                    items.removeIf(item -> selectedIds.contains(item.getId()));
                    selectedIds.clear();
                    dataProvider.refreshAll();
                    updateToolbar();
                    updateTotal();
                });
    }

    private void removeAllRules() {
        // Nothing to confirm when the group already shows no rules.
        if (items.isEmpty()) {
            return;
        }
        ConfirmRemoveDialog.open("Are you sure you want to remove all policy rules in this group?",
                ZrHelpPage.POLICY_RULES,
                () -> {
                    // The service clears the whole group by id, then the local list, selection and
                    // total are reset to match.
                    rulesService.removeAllRules(groupId);
                    items.clear();
                    selectedIds.clear();
                    dataProvider.refreshAll();
                    updateToolbar();
                    updateTotal();
                });
    }

    private void toggleSelected() {
        // Each checked rule is flipped on its own, so a mixed selection swaps states, for example
        // one active and one inactive become inactive and active; the selection stays.
        selectedItems().forEach(item -> setActive(item, !item.isActive()));
        dataProvider.refreshAll();
    }

    private void setActiveAll(boolean active) {
        // A single service call updates the group, then the local items are set to match and the
        // grid redraws every toggle.
        rulesService.setAllRulesActive(groupId, active);
        items.forEach(item -> item.setActive(active));
        dataProvider.refreshAll();
    }
}
