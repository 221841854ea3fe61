/*
 * Drives the form that adds, edits or clones a disclaimer rule. The route parameters pick the mode
 * and the rule id. On each navigation beforeEnter loads or builds a DisclaimerRuleItem, fills
 * three in-memory lists (conditions, exceptions, schedule entries), binds the item to the Binder
 * and refreshes the grids that show those lists. The constructor builds the six tabs once: the
 * bound fields edit the item, and the tab toolbars edit the lists directly. Save validates the
 * binder, passes the item and copies of the lists to DisclaimerRulesService, then returns to the
 * rules list; a failed check selects the tab holding the first invalid field.
 */
package msh.zr.web.views.disclaimerrules;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.BindingValidationStatus;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;

import msh.app.lib.DisclaimerPositionType;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.service.DisclaimerRulesService;
import msh.zr.web.service.PolicyRuleConditionRegistry;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.Breadcrumb;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.MoveButtons;
import msh.zr.web.views.policyrules.ConditionMatchMode;
import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;
import msh.zr.web.views.policyrules.ScheduleEntryDialog;
import msh.zr.web.views.policyrules.conditions.PolicyRuleConditionHandler;
import msh.zr.web.views.templates.TemplateField;
import msh.zr.web.views.templates.TemplateItem;

/**
 * The mode segment is compared against "clone" and "edit" only, so any other value, or none, opens
 * an empty new rule. The rule id segment is optional and is read only in clone and edit modes.
 */
@Route(value = "disclaimer-rules/form/:mode/:ruleId?", layout = MainLayout.class)
@PageTitle("Disclaimer Rule - MSH Zimbra Rules")
@PermitAll
public class DisclaimerRuleFormView extends VerticalLayout implements BeforeEnterObserver {

    /**
     * Supplies the stored rule with its conditions, exceptions and schedule entries, and receives
     * addRule or updateRule on save.
     */
    private final DisclaimerRulesService rulesService;
    /**
     * Used both by the template picker and by the converter that turns a stored template id back
     * into a template.
     */
    private final TemplatesService templatesService;
    /**
     * Provides the condition handlers: the Add menus are built from all() and editing looks up a
     * handler by condition type.
     */
    private final PolicyRuleConditionRegistry conditionRegistry;

    /**
     * Binds every scalar field to the current bean; setBean in beforeEnter swaps the target item
     * on each navigation without rebuilding the fields.
     */
    private final Binder<DisclaimerRuleItem> binder = new Binder<>(DisclaimerRuleItem.class);

    private final H2 wndTitle = new H2();
    private final Span wndBreadcrumbCurrent = new Span();

    /**
     * Tabs are added only through addTab, which keeps the tab sheet and tabContents in the same
     * order.
     */
    private final TabSheet wndTabSheet = new TabSheet();
    /**
     * Holds each tab's root component at the same index as its tab, so selectTabContaining can
     * turn a component into a tab index.
     */
    private final List<Component> tabContents = new ArrayList<>();

    private final TextField wndTextFieldName = new TextField("Rule Name");
    private final TextArea wndTextAreaDescription = new TextArea("Description");
    private final Checkbox wndCheckboxActive = new Checkbox("Active");

    private final TemplateField wndTemplateField;
    private final RadioButtonGroup<DisclaimerPositionType> wndRadioPosition = new RadioButtonGroup<>();

    private final Checkbox wndCheckboxNoDuplicates = new Checkbox("Enable duplicates protector");
    private final IntegerField wndIntegerFieldSensitivity = new IntegerField("Sensitivity (3-10)");

    /**
     * Backing list for the conditions grid; the data provider wraps this same list, so changes
     * appear only after refreshAll.
     */
    private final List<PolicyRuleConditionItem> conditionItems = new ArrayList<>();
    private final ListDataProvider<PolicyRuleConditionItem> conditionDataProvider = new ListDataProvider<>(conditionItems);
    private final Grid<PolicyRuleConditionItem> wndConditionsGrid = new Grid<>();
    private final RadioButtonGroup<ConditionMatchMode> wndRadioMatchMode = new RadioButtonGroup<>();

    /**
     * Backing list for the exceptions grid, handled the same way as the conditions list.
     */
    private final List<PolicyRuleConditionItem> exceptionItems = new ArrayList<>();
    private final ListDataProvider<PolicyRuleConditionItem> exceptionDataProvider = new ListDataProvider<>(exceptionItems);
    private final Grid<PolicyRuleConditionItem> wndExceptionsGrid = new Grid<>();
    private final RadioButtonGroup<ConditionMatchMode> wndRadioExceptionMatchMode = new RadioButtonGroup<>();

    /**
     * Backing list for the schedule grid; on save it is discarded when the rule is always on.
     */
    private final List<PolicyRuleScheduleEntryItem> scheduleEntries = new ArrayList<>();
    private final ListDataProvider<PolicyRuleScheduleEntryItem> scheduleDataProvider = new ListDataProvider<>(scheduleEntries);
    private final Grid<PolicyRuleScheduleEntryItem> wndScheduleGrid = new Grid<>();
    private final RadioButtonGroup<Boolean> wndRadioScheduleMode = new RadioButtonGroup<>();
    private final ComboBox<String> wndComboBoxTimeZone = new ComboBox<>("Time zone");

    /**
     * Current rule item; replaced in beforeEnter and mutated by the binder as fields change.
     */
    private DisclaimerRuleItem bean;
    /**
     * Decides on save whether updateRule ("edit") or addRule (any other mode) is called.
     */
    private String mode = "add";

    /**
     * Created in buildScheduleSection rather than at declaration, which is why
     * refreshScheduleControlsState checks them for null.
     */
    private Button wndButtonScheduleAdd;
    private Button wndButtonScheduleEdit;
    private Button wndButtonScheduleRemove;

    public DisclaimerRuleFormView(DisclaimerRulesService rulesService, TemplatesService templatesService,
                                  PolicyRuleConditionRegistry conditionRegistry) {
        this.rulesService = rulesService;
        this.templatesService = templatesService;
        this.conditionRegistry = conditionRegistry;
        // Created before buildForm because buildForm binds this field and places it in the
        // Disclaimer tab.
        this.wndTemplateField = new TemplateField("Disclaimer template", templatesService);
        buildForm();
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        var params = event.getRouteParameters();
        mode = params.get("mode").orElse("add");

        // The same list instances are reused on every navigation, so they are emptied first;
        // otherwise items from the previous rule would pile up.
        conditionItems.clear();
        exceptionItems.clear();
        scheduleEntries.clear();

        switch (mode) {
            case "clone" -> {
                // The clone gets a fresh UUID and a "Clone of " name prefix, and copies every
                // other setting, including the active flag. A missing or unknown id falls back to
                // a blank new item.
                bean = params.get("ruleId")
                        .flatMap(rulesService::getRule)
                        .map(r -> new DisclaimerRuleItem(
                                UUID.randomUUID().toString(),
                                r.isActive(),
                                "Clone of " + r.getName(),
                                r.getDescription(),
                                r.getTemplateId(),
                                r.getPosition(),
                                r.getConditionMatchMode(),
                                r.getExceptionMatchMode(),
                                r.isAlwaysOn(),
                                r.getTimeZone(),
                                r.isNoDuplicatesEnabled(),
                                r.getNoDuplicatesSensitivity()))
                        .orElseGet(this::newRuleItem);
                // Each condition, exception and schedule entry is rebuilt with a new id so the
                // clone shares no ids with its source rule.
                params.get("ruleId").ifPresent(id -> {
                    rulesService.getConditions(id).forEach(c -> conditionItems.add(cloneCondition(c)));
                    rulesService.getExceptions(id).forEach(c -> exceptionItems.add(cloneCondition(c)));
                    rulesService.getScheduleEntries(id).forEach(s -> scheduleEntries.add(cloneScheduleEntry(s)));
                });
                // A clone is saved through addRule because mode is not "edit", so it is titled as
                // an add.
                setPageTitle("Add Disclaimer Rule");
            }
            case "edit" -> {
                // An unknown or missing id gives a blank item; the lists then stay empty because
                // rulesService returns whatever it has for that id.
                bean = params.get("ruleId")
                        .flatMap(rulesService::getRule)
                        .orElseGet(this::newRuleItem);
                params.get("ruleId").ifPresent(id -> {
                    // Edit mode adds the service's own items, so edits made in the grids act on
                    // those objects.
                    conditionItems.addAll(rulesService.getConditions(id));
                    exceptionItems.addAll(rulesService.getExceptions(id));
                    scheduleEntries.addAll(rulesService.getScheduleEntries(id));
                });
                setPageTitle("Edit Disclaimer Rule");
            }
            default -> {
                bean = newRuleItem();
                setPageTitle("Add Disclaimer Rule");
            }
        }

        // Binding the bean pushes its values into every bound field before the grids and dependent
        // enabled states are refreshed.
        binder.setBean(bean);
        conditionDataProvider.refreshAll();
        exceptionDataProvider.refreshAll();
        scheduleDataProvider.refreshAll();
        // Called explicitly so that the enabled states match the newly bound values even when a
        // bound value did not change between navigations.
        refreshScheduleControlsState();
        refreshNoDuplicatesState();
    }

    /**
     * Keeps the page heading and the breadcrumb's last segment the same text.
     */
    private void setPageTitle(String text) {
        wndTitle.setText(text);
        wndBreadcrumbCurrent.setText(text);
    }

    private PolicyRuleConditionItem cloneCondition(PolicyRuleConditionItem source) {
        // Only the id is new; the condition type and data reference come from the source item.
        return new PolicyRuleConditionItem(UUID.randomUUID().toString(), source.getConditionType(), source.getData());
    }

    private PolicyRuleScheduleEntryItem cloneScheduleEntry(PolicyRuleScheduleEntryItem source) {
        // Copies every schedule field one-to-one under a new id.
        return new PolicyRuleScheduleEntryItem(
                UUID.randomUUID().toString(),
                source.getDateFrom(), source.getDateTo(),
                source.isAllDay(), source.getTimeFrom(), source.getTimeTo(),
                source.getPattern(), source.getWeekDays());
    }

    /**
     * Defaults for a new rule: active, empty name and description, no template, bottom position,
     * all conditions must match, any exception skips, always on, server time zone, duplicate
     * protection on with sensitivity 9.
     */
    private DisclaimerRuleItem newRuleItem() {
        return new DisclaimerRuleItem(
                UUID.randomUUID().toString(),
                true, "", "", null,
                DisclaimerPositionType.BOTTOM,
                ConditionMatchMode.ALL_MET,
                ConditionMatchMode.ANY_MET,
                true,
                ZoneId.systemDefault().getId(),
                true,
                9);
    }

    /**
     * Builds the tabbed form; Save/Cancel live in a button bar below the tab sheet
     * so they are reachable from any tab.
     */
    private void buildForm() {
        wndTextFieldName.setWidthFull();
        wndTextAreaDescription.setWidthFull();
        wndTextAreaDescription.setMaxHeight("100px");
        // asRequired makes binder.validate fail while the name is empty, which blocks Save and
        // sends the user to the General tab.
        binder.forField(wndTextFieldName).asRequired("Rule name is required").bind(DisclaimerRuleItem::getName, DisclaimerRuleItem::setName);
        binder.forField(wndTextAreaDescription).bind(DisclaimerRuleItem::getDescription, DisclaimerRuleItem::setDescription);
        binder.forField(wndCheckboxActive).bind(DisclaimerRuleItem::isActive, DisclaimerRuleItem::setActive);
        // The field holds a template object while the item stores only its id. A stored id with no
        // matching template converts to null, so the required check then fails.
        binder.forField(wndTemplateField).asRequired("Template is required")
                .withConverter(
                        template -> Objects.isNull(template) ? null : template.getId(),
                        id -> Objects.isNull(id) ? null : templatesService.findById(id).orElse(null)
                )
                .bind(DisclaimerRuleItem::getTemplateId, DisclaimerRuleItem::setTemplateId);

        wndRadioPosition.setLabel("Position");
        wndRadioPosition.setItems(DisclaimerPositionType.values());
        // The switch covers both position constants with no default, so each position gets its own
        // label.
        wndRadioPosition.setItemLabelGenerator(position -> switch (position) {
            case TOP -> "Insert at the top of the message";
            case BOTTOM -> "Insert at the bottom of the message";
        });
        binder.forField(wndRadioPosition).bind(DisclaimerRuleItem::getPosition, DisclaimerRuleItem::setPosition);

        wndIntegerFieldSensitivity.setStepButtonsVisible(true);
        // These bounds belong to the field itself; the binder below adds no range validator of its
        // own.
        wndIntegerFieldSensitivity.setMin(3);
        wndIntegerFieldSensitivity.setMax(10);
        wndIntegerFieldSensitivity.setHelperText("Higher sensitivity matches the disclaimer more strictly. Lower it if disclaimers are inserted too often.");
        binder.forField(wndCheckboxNoDuplicates)
                .bind(DisclaimerRuleItem::isNoDuplicatesEnabled, DisclaimerRuleItem::setNoDuplicatesEnabled);
        // Re-evaluated on every toggle so the sensitivity field follows the checkbox at once.
        wndCheckboxNoDuplicates.addValueChangeListener(e ->
                refreshNoDuplicatesState());
        // A cleared sensitivity field is stored as 9, the same value newRuleItem uses. For
        // example, emptying the field and saving keeps 9 on the item.
        binder.forField(wndIntegerFieldSensitivity).bind(
                DisclaimerRuleItem::getNoDuplicatesSensitivity,
                (DisclaimerRuleItem item, Integer value) -> item.setNoDuplicatesSensitivity(Objects.isNull(value) ? 9 : value)
        );

        wndRadioMatchMode.setLabel("Add disclaimer when");
        wndRadioMatchMode.setItems(ConditionMatchMode.values());
        wndRadioMatchMode.setItemLabelGenerator(ConditionMatchMode::getLabel);
        binder.forField(wndRadioMatchMode).bind(DisclaimerRuleItem::getConditionMatchMode, DisclaimerRuleItem::setConditionMatchMode);
        wndRadioExceptionMatchMode.setLabel("Skip disclaimer when");
        wndRadioExceptionMatchMode.setItems(ConditionMatchMode.values());
        // Exception mode gets its own wording, while the condition group uses ConditionMatchMode's
        // labels.
        wndRadioExceptionMatchMode.setItemLabelGenerator(mode -> switch (mode) {
            case ALL_MET -> "All exceptions are met";
            case ANY_MET -> "Any exception is met";
        });
        binder.forField(wndRadioExceptionMatchMode).bind(DisclaimerRuleItem::getExceptionMatchMode, DisclaimerRuleItem::setExceptionMatchMode);

        var wndButtonSave = new Button("Save", VaadinIcon.CHECK.create());
        wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSave.addClickListener(e -> {
            // Only binder fields are checked here; the condition, exception and schedule lists are
            // saved as they are.
            var status = binder.validate();
            if (status.isOk()) {
                // The service receives new ArrayLists, so later changes to the form's lists do not
                // reach the lists passed on save.
                var conditionsSnapshot = new ArrayList<>(conditionItems);
                var exceptionsSnapshot = new ArrayList<>(exceptionItems);
                // When "Always on" is chosen the schedule entries are dropped from the save but
                // remain in the form list.
                var scheduleSnapshot = bean.isAlwaysOn() ? new ArrayList<PolicyRuleScheduleEntryItem>() : new ArrayList<>(scheduleEntries);
                if ("edit".equals(mode)) {
                    rulesService.updateRule(bean, conditionsSnapshot, exceptionsSnapshot, scheduleSnapshot);
                } else {
                    rulesService.addRule(bean, conditionsSnapshot, exceptionsSnapshot, scheduleSnapshot);
                }
                navigateBack();
            } else {
                // Takes the first error whose field is a Component and selects its tab. For
                // example, with only an empty name, the name field leads to the General tab.
                status.getFieldValidationErrors().stream()
                        .map(BindingValidationStatus::getField)
                        .filter(Component.class::isInstance)
                        .map(Component.class::cast)
                        .findFirst()
                        .ifPresent(this::selectTabContaining);
            }
        });
        var wndButtonCancel = new Button("Cancel");
        wndButtonCancel.addClickListener(e -> navigateBack());

        var wndButtonBar = new HorizontalLayout(wndButtonSave, wndButtonCancel);
        wndButtonBar.setAlignItems(HorizontalLayout.Alignment.CENTER);

        setPadding(true);
        wndTabSheet.setWidthFull();

        // Tab order here fixes the indices used by selectTabContaining: General 0, Disclaimer 1,
        // Conditions 2, Exceptions 3, Duplicates 4, Scheduler 5.
        addTab("General", buildGeneralSection());
        addTab("Disclaimer", buildDisclaimerSection());
        // The conditions and exceptions tabs share one builder and differ only in header text,
        // list, provider, grid and match-mode group.
        addTab("Conditions", buildConditionListSection("Condition", conditionItems, conditionDataProvider, wndConditionsGrid, wndRadioMatchMode));
        addTab("Exceptions", buildConditionListSection("Exception", exceptionItems, exceptionDataProvider, wndExceptionsGrid, wndRadioExceptionMatchMode));
        addTab("Duplicates", buildDuplicatesSection());
        addTab("Scheduler", buildScheduleSection());

        add(OnlineHelpLinks.header(wndTitle, ZrHelpPage.DISCLAIMER_RULES_DISCLAIMER),
                new ContentColumn("700px",
                        new Breadcrumb().link("Disclaimer Rules", DisclaimerRulesView.class).current(wndBreadcrumbCurrent),
                        wndTabSheet,
                        wndButtonBar));
    }

    private VerticalLayout buildGeneralSection() {
        return buildTabContent(wndTextFieldName, wndTextAreaDescription, wndCheckboxActive);
    }

    private VerticalLayout buildDisclaimerSection() {
        var wndHint = new Span("Select an existing template or create one on the Templates page.");
        // Falls back to the fixed colour and size when the theme variables are undefined.
        wndHint.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        wndHint.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");
        return buildTabContent(wndTemplateField, wndHint, wndRadioPosition);
    }

    private Component buildDuplicatesSection() {
        return buildTabContent(wndCheckboxNoDuplicates, wndIntegerFieldSensitivity);
    }

    /** Disables the sensitivity value field while the duplicates protector is turned off. */
    private void refreshNoDuplicatesState() {
        // Boolean.TRUE.equals treats a null checkbox value as off, which disables the field.
        wndIntegerFieldSensitivity.setEnabled(Boolean.TRUE.equals(wndCheckboxNoDuplicates.getValue()));
    }

    /**
     * Builds one condition-list tab. Each call owns its own toolbar buttons, and every listener is
     * tied to the list, provider and grid passed in, so conditions and exceptions never mix.
     */
    private Component buildConditionListSection(String columnHeader,
                                                List<PolicyRuleConditionItem> items,
                                                ListDataProvider<PolicyRuleConditionItem> dataProvider,
                                                Grid<PolicyRuleConditionItem> grid,
                                                RadioButtonGroup<ConditionMatchMode> radioGroup) {
        var wndMenuBarAdd = new MenuBar();
        var wndMenuItemAdd = wndMenuBarAdd.addItem("Add");
        populateConditionsMenu(wndMenuItemAdd.getSubMenu(), items, dataProvider);

        var wndButtonEdit = new Button("Edit...", VaadinIcon.EDIT.create());
        var wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
        var wndButtonMoveUp = new Button("Move Up", VaadinIcon.ARROW_UP.create());
        var wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());
        // Nothing is selected when the tab is built, so every action that needs a selection starts
        // disabled.
        wndButtonEdit.setEnabled(false);
        wndButtonRemove.setEnabled(false);
        wndButtonMoveUp.setEnabled(false);
        wndButtonMoveDown.setEnabled(false);

        grid.addSelectionListener(e -> {
            var selected = e.getFirstSelectedItem();
            boolean hasSelection = selected.isPresent();
            wndButtonEdit.setEnabled(hasSelection);
            wndButtonRemove.setEnabled(hasSelection);
            if (hasSelection) {
                // Move buttons depend on position. With three items, selecting index 0 enables
                // only Move Down, index 2 only Move Up, and index 1 both.
                int idx = items.indexOf(selected.get());
                wndButtonMoveUp.setEnabled(idx > 0);
                wndButtonMoveDown.setEnabled(idx < items.size() - 1);
            } else {
                wndButtonMoveUp.setEnabled(false);
                wndButtonMoveDown.setEnabled(false);
            }
        });
        MoveButtons.followListChanges(grid, dataProvider, items, wndButtonMoveUp, wndButtonMoveDown);
        wndButtonEdit.addClickListener(e ->
                grid.getSelectedItems().stream().findFirst().ifPresent(item -> editCondition(item, dataProvider)));
        wndButtonRemove.addClickListener(e ->
                grid.getSelectedItems().stream().findFirst().ifPresent(item -> {
                    // The item is removed from the backing list first; deselecting clears the
                    // stale selection, then refreshAll updates the grid.
                    items.remove(item);
                    grid.deselectAll();
                    dataProvider.refreshAll();
                }));
        wndButtonMoveUp.addClickListener(e ->
                grid.getSelectedItems().stream().findFirst().ifPresent(item -> {
                    int idx = items.indexOf(item);
                    // This bound check repeats the enabled-state rule, so a click on the first row
                    // changes nothing.
                    if (idx > 0) {
                        // After swapping in the backing list, the refresh redraws the grid and
                        // re-selecting keeps the moved item highlighted so it can be moved again.
                        Collections.swap(items, idx, idx - 1);
                        dataProvider.refreshAll();
                        grid.select(item);
                    }
                }));
        wndButtonMoveDown.addClickListener(e ->
                grid.getSelectedItems().stream().findFirst().ifPresent(item -> {
                    int idx = items.indexOf(item);
                    // Stops at the last index, so the swap with idx + 1 never runs past the end of
                    // the list.
                    if (idx < items.size() - 1) {
                        Collections.swap(items, idx, idx + 1);
                        dataProvider.refreshAll();
                        grid.select(item);
                    }
                }));
        grid.addColumn(PolicyRuleConditionItem::getDisplayName).setHeader(columnHeader).setAutoWidth(true);
        grid.setDataProvider(dataProvider);
        grid.setHeight("200px");
        // A double-click opens the same editor as the Edit button, without needing a prior
        // selection.
        grid.addItemDoubleClickListener(e ->
                editCondition(e.getItem(), dataProvider));

        var wndToolbar = new HorizontalLayout(wndMenuBarAdd, wndButtonEdit, wndButtonRemove, wndButtonMoveUp, wndButtonMoveDown);
        wndToolbar.setAlignItems(HorizontalLayout.Alignment.CENTER);
        return buildTabContent(wndToolbar, grid, radioGroup);
    }

    private void populateConditionsMenu(SubMenu rootSubMenu,
                                        List<PolicyRuleConditionItem> items,
                                        ListDataProvider<PolicyRuleConditionItem> dataProvider) {
        // Submenus start as null and are created on the first handler of their category, so a
        // category with no handlers adds no empty entry. The categories appear in the order of
        // their first handler in the registry.
        SubMenu messageSubMenu = null;
        SubMenu attachmentsSubMenu = null;

        for (var handler : conditionRegistry.all()) {
            SubMenu target;
            switch (categorise(handler.conditionType())) {
                case MESSAGE -> {
                    if (Objects.isNull(messageSubMenu)) {
                        messageSubMenu = rootSubMenu.addItem("Message").getSubMenu();
                    }
                    target = messageSubMenu;
                }
                case ATTACHMENTS -> {
                    if (Objects.isNull(attachmentsSubMenu)) {
                        attachmentsSubMenu = rootSubMenu.addItem("Attachments").getSubMenu();
                    }
                    target = attachmentsSubMenu;
                }
                // TOP_LEVEL handlers go straight into the Add menu next to the category submenus.
                default -> target = rootSubMenu;
            }

            target.addItem(conditionMenuLabel(handler),
                    e ->
                            handler.openDialog(ZrRuleDocs.DISCLAIMER, null,
                                    (PolicyRuleConditionData newData) -> {
                                        items.add(new PolicyRuleConditionItem(
                                                UUID.randomUUID().toString(),
                                                handler.conditionType(),
                                                newData));
                                        dataProvider.refreshAll();
                                    }));
        }
    }

    /** Menu entry label; falls back to the handler's own label. */
    private static String conditionMenuLabel(PolicyRuleConditionHandler handler) {
        // The labels are short because each sits inside a Message or Attachments submenu; types
        // not listed here, such as ALL_MESSAGES and EXTERNAL_SCRIPT, use the handler's own label.
        return switch (handler.conditionType()) {
            case MESSAGE_SENDER -> "Sender";
            case MESSAGE_RECIPIENT -> "Recipient";
            case MESSAGE_RECIPIENTS_COUNT -> "Recipients count";
            case MESSAGE_DIRECTION -> "Direction";
            case MESSAGE_TYPE -> "Type";
            case MESSAGE_HEADER -> "Header";
            case MESSAGE_KEYWORDS -> "Subject or body contains";
            case MESSAGE_SIZE -> "Size";
            case MESSAGE_COUNT_BASED_ON_SENDER -> "Count based on sender";
            case MESSAGE_COUNT_BASED_ON_RECIPIENT -> "Count based on recipient";
            case ATTACHMENT_NAME -> "Name";
            case ATTACHMENT_TYPE -> "Type";
            case ATTACHMENT_SIZE -> "Size";
            case ATTACHMENTS_COUNT -> "Count";
            case ARCHIVE_CONTENT -> "Archive content";
            case ATTACHMENT_ENCRYPTED -> "Encrypted";
            default -> handler.menuLabel();
        };
    }

    private enum ConditionMenuCategory { TOP_LEVEL, MESSAGE, ATTACHMENTS }

    private static ConditionMenuCategory categorise(PolicyRuleConditionType type) {
        // Lists every condition type with no default, so the compiler rejects any new constant
        // until it is sorted into a category here.
        return switch (type) {
            case MESSAGE_SENDER, MESSAGE_RECIPIENT, MESSAGE_RECIPIENTS_COUNT,
                    MESSAGE_DIRECTION, MESSAGE_TYPE, MESSAGE_HEADER, MESSAGE_KEYWORDS,
                    MESSAGE_SIZE, MESSAGE_COUNT_BASED_ON_SENDER, MESSAGE_COUNT_BASED_ON_RECIPIENT -> ConditionMenuCategory.MESSAGE;
            case ATTACHMENT_NAME, ATTACHMENT_TYPE, ATTACHMENT_SIZE,
                    ATTACHMENTS_COUNT, ARCHIVE_CONTENT, ATTACHMENT_ENCRYPTED -> ConditionMenuCategory.ATTACHMENTS;
            case ALL_MESSAGES, EXTERNAL_SCRIPT -> ConditionMenuCategory.TOP_LEVEL;
        };
    }

    private void editCondition(PolicyRuleConditionItem item, ListDataProvider<PolicyRuleConditionItem> dataProvider) {
        // A type with no registered handler opens nothing. Otherwise the dialog starts from the
        // item's current data, and its callback writes the new data into the same item.
        conditionRegistry.get(item.getConditionType()).ifPresent(handler ->
                handler.openDialog(ZrRuleDocs.DISCLAIMER, item.getData(),
                        newData -> {
                            item.setData(newData);
                            dataProvider.refreshAll();
                        }));
    }

    private Component buildScheduleSection() {
        wndRadioScheduleMode.setLabel("Schedule");
        // True means always on and False means a custom schedule; refreshScheduleControlsState
        // reads the value this way.
        wndRadioScheduleMode.setItems(Boolean.TRUE, Boolean.FALSE);
        wndRadioScheduleMode.setItemLabelGenerator(value ->
                Objects.equals(value, Boolean.TRUE) ? "Always on" : "Custom schedule");
        binder.forField(wndRadioScheduleMode).bind(DisclaimerRuleItem::isAlwaysOn, DisclaimerRuleItem::setAlwaysOn);
        // Re-evaluated on each mode change so the schedule controls follow the radio choice at
        // once.
        wndRadioScheduleMode.addValueChangeListener(e ->
                refreshScheduleControlsState());

        wndButtonScheduleAdd = new Button("Add", VaadinIcon.PLUS.create());
        wndButtonScheduleEdit = new Button("Edit...", VaadinIcon.EDIT.create());
        wndButtonScheduleRemove = new Button("Remove", VaadinIcon.TRASH.create());
        wndButtonScheduleEdit.setEnabled(false);
        wndButtonScheduleRemove.setEnabled(false);

        // Passing null makes openScheduleEntryDialog append the saved entry instead of treating it
        // as an edit.
        wndButtonScheduleAdd.addClickListener(e -> openScheduleEntryDialog(null));
        wndButtonScheduleEdit.addClickListener(e ->
                wndScheduleGrid.getSelectedItems().stream().findFirst().ifPresent(this::openScheduleEntryDialog));
        wndButtonScheduleRemove.addClickListener(e ->
                wndScheduleGrid.getSelectedItems().stream().findFirst().ifPresent(item -> {
                    scheduleEntries.remove(item);
                    wndScheduleGrid.deselectAll();
                    scheduleDataProvider.refreshAll();
                    // Called after removal because the selection is now empty, which disables Edit
                    // and Remove.
                    refreshScheduleControlsState();
                }));

        wndScheduleGrid.addColumn(PolicyRuleScheduleEntryItem::getDisplayName).setHeader("Time range").setAutoWidth(true);
        wndScheduleGrid.setDataProvider(scheduleDataProvider);
        wndScheduleGrid.setHeight("200px");
        wndScheduleGrid.addItemDoubleClickListener(e ->
                openScheduleEntryDialog(e.getItem()));
        wndScheduleGrid.addSelectionListener(e ->
                refreshScheduleControlsState());

        // The TreeSet sorts the available zone ids alphabetically for the combo box.
        var zoneIds = new TreeSet<>(ZoneId.getAvailableZoneIds());
        wndComboBoxTimeZone.setItems(zoneIds);
        wndComboBoxTimeZone.setWidth("320px");
        binder.forField(wndComboBoxTimeZone).bind(DisclaimerRuleItem::getTimeZone, DisclaimerRuleItem::setTimeZone);

        var wndToolbar = new HorizontalLayout(wndButtonScheduleAdd, wndButtonScheduleEdit, wndButtonScheduleRemove);
        wndToolbar.setAlignItems(HorizontalLayout.Alignment.CENTER);

        var wndTimeZoneRow = new HorizontalLayout(wndComboBoxTimeZone);
        wndTimeZoneRow.setAlignItems(HorizontalLayout.Alignment.END);

        return buildTabContent(wndRadioScheduleMode, wndToolbar, wndScheduleGrid, wndTimeZoneRow);
    }

    /** Enables the custom-schedule widgets only in "custom schedule" mode. */
    private void refreshScheduleControlsState() {
        // Only an explicit False counts as custom, so a null radio value disables the schedule
        // controls just as "Always on" does.
        var custom = Boolean.FALSE.equals(wndRadioScheduleMode.getValue());
        if (Objects.nonNull(wndButtonScheduleAdd)) {
            wndButtonScheduleAdd.setEnabled(custom);
        }
        wndScheduleGrid.setEnabled(custom);
        wndComboBoxTimeZone.setEnabled(custom);
        // Edit and Remove need both custom mode and a selected row, while Add needs only custom
        // mode.
        var hasSelection = !wndScheduleGrid.getSelectedItems().isEmpty();
        if (Objects.nonNull(wndButtonScheduleEdit)) {
            wndButtonScheduleEdit.setEnabled(custom && hasSelection);
        }
        if (Objects.nonNull(wndButtonScheduleRemove)) {
            wndButtonScheduleRemove.setEnabled(custom && hasSelection);
        }
    }

    private void openScheduleEntryDialog(PolicyRuleScheduleEntryItem existing) {
        ScheduleEntryDialog.open(ZrRuleDocs.DISCLAIMER, existing, saved -> {
            // Only a new entry is appended; for an existing entry the list is left as is and the
            // grid is just refreshed.
            if (Objects.isNull(existing)) {
                scheduleEntries.add(saved);
            }
            scheduleDataProvider.refreshAll();
            refreshScheduleControlsState();
        });
    }

    /** Wraps tab contents into a padded, spaced column. */
    private VerticalLayout buildTabContent(Component... components) {
        // Used by every tab so that each tab root is a distinct component that tabContents can
        // find.
        var content = new VerticalLayout(components);
        content.setPadding(true);
        content.setSpacing(true);
        return content;
    }

    private void addTab(String label, Component content) {
        // Adding to both collections in one place keeps tab index and tabContents index equal.
        wndTabSheet.add(label, content);
        tabContents.add(content);
    }

    private void selectTabContaining(Component field) {
        // Walks up the parent chain until it reaches a tab root. For example, the sensitivity
        // field's parent is the Duplicates content at index 4, so tab 4 is selected.
        Component current = field;
        while (Objects.nonNull(current)) {
            int index = tabContents.indexOf(current);
            if (index >= 0) {
                wndTabSheet.setSelectedIndex(index);
                return;
            }
            // Reaching a component with no parent ends the loop, and the selected tab stays
            // unchanged.
            current = current.getParent().orElse(null);
        }
    }

    private void navigateBack() {
        // Used by both Save and Cancel; Cancel returns without saving, and changes already written
        // into the bean or the lists are not reverted here.
        UI.getCurrent().navigate(DisclaimerRulesView.class);
    }
}
