/*
 * Provides the add, edit and clone form for a signature rule, reached through a route that carries
 * a mode and an optional rule id. On each navigation beforeEnter empties the three working lists
 * of conditions, exceptions and schedule entries, then fills them and the bound rule bean from
 * SignatureRulesService according to the mode, and finally refreshes the grids and the controls
 * that depend on them. The constructor builds six tabs once. A Binder ties the single-value fields
 * to the bean, while the grids edit the lists directly through ListDataProviders and the condition
 * or schedule dialogs. Save validates the binder and hands copies of the lists to the service
 * before returning to the rules list; if validation fails, it switches to the tab holding the
 * first invalid field.
 */
package msh.zr.web.views.signaturerules;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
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
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.BinderValidationStatus;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;

import jakarta.annotation.security.PermitAll;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import msh.app.lib.TemplatePositionType;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.service.PolicyRuleConditionRegistry;
import msh.zr.web.service.SignatureRulesService;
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
 * The mode segment is required and the rule id is optional; beforeEnter treats any mode other than
 * edit or clone as add.
 */
@Route(value = "signature-rules/form/:mode/:ruleId?", layout = MainLayout.class)
@PageTitle("Signature Rule - MSH Zimbra Rules")
@PermitAll
public class SignatureRuleFormView extends VerticalLayout implements BeforeEnterObserver {

	private final SignatureRulesService rulesService;

    private final TemplatesService templatesService;

    private final PolicyRuleConditionRegistry conditionRegistry;

    /**
     * Bindings are made once in buildForm, and beforeEnter swaps the bean on each navigation, so
     * the same bindings serve whichever rule is loaded.
     */
    private final Binder<SignatureRuleItem> binder = new Binder<>(SignatureRuleItem.class);

    private final H2 wndTitle = new H2();

    private final Span wndBreadcrumbCurrent = new Span();

    private final TabSheet wndTabSheet = new TabSheet();

    /**
     * Tab contents are kept in the order they were added, so an index here equals that tab's index
     * in wndTabSheet; selectTabContaining relies on this match.
     */
    private final List<Component> tabContents = new ArrayList<>();

    private final TextField wndTextFieldName = new TextField("Rule Name");

    private final TextArea wndTextAreaDescription = new TextArea("Description");

    private final Checkbox wndCheckboxActive = new Checkbox("Active");

    /**
     * The field needs the templates service, so it is created in the constructor rather than where
     * it is declared.
     */
    private final TemplateField wndTemplateField;

    private final RadioButtonGroup<TemplatePositionType> wndRadioPosition = new RadioButtonGroup<>();

    private final TextField wndTextPositionValue = new TextField("Marker text");

    /**
     * This is the working copy of the rule's conditions. conditionDataProvider wraps this same
     * list, so changes made here show in the grid only after refreshAll.
     */
    private final List<PolicyRuleConditionItem> conditionItems = new ArrayList<>();

    private final ListDataProvider<PolicyRuleConditionItem> conditionDataProvider = new ListDataProvider<>(conditionItems);

    private final Grid<PolicyRuleConditionItem> wndConditionsGrid = new Grid<>();

    private final RadioButtonGroup<ConditionMatchMode> wndRadioMatchMode = new RadioButtonGroup<>();

    /**
     * The working copy of the rule's exceptions, shown through exceptionDataProvider in the same
     * way as the conditions.
     */
    private final List<PolicyRuleConditionItem> exceptionItems = new ArrayList<>();

    private final ListDataProvider<PolicyRuleConditionItem> exceptionDataProvider = new ListDataProvider<>(exceptionItems);

    private final Grid<PolicyRuleConditionItem> wndExceptionsGrid = new Grid<>();

    private final RadioButtonGroup<ConditionMatchMode> wndRadioExceptionMatchMode = new RadioButtonGroup<>();

    /**
     * The working copy of the schedule entries; Save discards it when the rule is set to always
     * on.
     */
    private final List<PolicyRuleScheduleEntryItem> scheduleEntries = new ArrayList<>();

    private final ListDataProvider<PolicyRuleScheduleEntryItem> scheduleDataProvider = new ListDataProvider<>(scheduleEntries);

    private final Grid<PolicyRuleScheduleEntryItem> wndScheduleGrid = new Grid<>();

    private final RadioButtonGroup<Boolean> wndRadioScheduleMode = new RadioButtonGroup<>();

    private final ComboBox<String> wndComboBoxTimeZone = new ComboBox<>("Time zone");

    /**
     * The bean is assigned in beforeEnter and is null until the first navigation reaches this
     * view.
     */
    private SignatureRuleItem bean;

    /**
     * The route mode as received. Only "edit" makes Save call updateRule, so "add", "clone" and
     * any unknown value all create a new rule.
     */
    private String mode = "add";

    /**
     * These buttons are assigned in buildScheduleSection, which is why they are not final and
     * refreshScheduleControlsState checks them for null.
     */
    private Button wndButtonScheduleAdd, wndButtonScheduleEdit, wndButtonScheduleRemove;

    /**
     * These condition types are left out of the Add menus. Conditions of these types that are
     * loaded with an existing rule still appear in the grid, and they can be edited if the
     * registry has a handler for them.
     */
    private static final Set<PolicyRuleConditionType> NOT_OFFERED = EnumSet.of(
            PolicyRuleConditionType.ARCHIVE_CONTENT,
            PolicyRuleConditionType.ATTACHMENT_ENCRYPTED
    );

    public SignatureRuleFormView(
            SignatureRulesService rulesService,
            TemplatesService templatesService,
            PolicyRuleConditionRegistry conditionRegistry
    ) {
        this.rulesService = rulesService;
        this.templatesService = templatesService;
        this.conditionRegistry = conditionRegistry;
        this.wndTemplateField = new TemplateField("Signature template", templatesService);

        // The form is built once per view instance; everything tied to a particular rule is set
        // later in beforeEnter.
        buildForm();
    }

    /**
     * Short menu labels for conditions placed inside the Message and Attachments submenus;
     * other conditions use the handler's own label.
     */
    private static String conditionMenuLabel(PolicyRuleConditionHandler handler) {
         // Two labels, Type and Size, appear for both a message and an attachment condition; the
         // submenu the item lands in tells them apart. The two NOT_OFFERED types have labels here
         // but are filtered out before this method is called.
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
            // Types that are not given a short label here, such as the top-level ones, use the
            // handler's own menu label.
            default -> handler.menuLabel();
        };
    }

    /**
     * Marks which part of the Add menu a condition goes into: the root menu or the Message or
     * Attachments submenu.
     */
    private enum ConditionMenuCategory { TOP_LEVEL, MESSAGE, ATTACHMENTS }

    private static ConditionMenuCategory categorise(PolicyRuleConditionType type) {
        // The switch has no default branch, so it must name every PolicyRuleConditionType; a new
        // constant will not compile until it is placed in one of the three categories.
        return switch (type) {
            case MESSAGE_SENDER, MESSAGE_RECIPIENT, MESSAGE_RECIPIENTS_COUNT,
                 MESSAGE_DIRECTION, MESSAGE_TYPE, MESSAGE_HEADER,
                 MESSAGE_KEYWORDS, MESSAGE_SIZE,
                 MESSAGE_COUNT_BASED_ON_SENDER, MESSAGE_COUNT_BASED_ON_RECIPIENT -> ConditionMenuCategory.MESSAGE;
            case ATTACHMENT_NAME, ATTACHMENT_TYPE, ATTACHMENT_SIZE, ATTACHMENTS_COUNT,
                 ARCHIVE_CONTENT, ATTACHMENT_ENCRYPTED -> ConditionMenuCategory.ATTACHMENTS;
            case ALL_MESSAGES, EXTERNAL_SCRIPT -> ConditionMenuCategory.TOP_LEVEL;
        };
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        RouteParameters params = event.getRouteParameters();
        // A missing mode segment is treated as add.
        mode = params.get("mode").orElse("add");

        // The lists are emptied first because Vaadin can reuse this view instance across
        // navigations; without this step, items from the previously shown rule would remain.
        conditionItems.clear();
        exceptionItems.clear();
        scheduleEntries.clear();
        switch (mode) {
            case "edit" -> {
                // An id that is missing or not found falls back to a fresh rule with a new id. The
                // lists below are filled whenever an id is present, whether or not the rule itself
                // was found.
                bean = params.get("ruleId").flatMap(rulesService::getRule).orElseGet(this::newRuleItem);
                params.get("ruleId").ifPresent(id -> {
                    conditionItems.addAll(rulesService.getConditions(id));
                    exceptionItems.addAll(rulesService.getExceptions(id));
                    scheduleEntries.addAll(rulesService.getScheduleEntries(id));
                });
                setPageTitle("Edit Signature Rule");
            }
            case "clone" -> {
                // The copy gets a new random id and its name is prefixed, so "Footer" becomes
                // "Clone of Footer". Activity, description, template, both match modes, schedule
                // mode, time zone and position are carried over unchanged.
                bean = params.get("ruleId").flatMap(rulesService::getRule)
                        .map(r -> new SignatureRuleItem(
                                UUID.randomUUID().toString(), r.isActive(),
                                "Clone of " + r.getName(), r.getDescription(),
                                r.getTemplateId(),
                                r.getConditionMatchMode(), r.getExceptionMatchMode(),
                                r.isAlwaysOn(), r.getTimeZone(), r.getPosition()))
                        .orElseGet(this::newRuleItem);
                params.get("ruleId").ifPresent(id -> {
                    // Each condition, exception and schedule entry is copied with a new id, so the
                    // clone shares no item ids with its source.
                    rulesService.getConditions(id).forEach(c -> conditionItems.add(cloneCondition(c)));
                    rulesService.getExceptions(id).forEach(c -> exceptionItems.add(cloneCondition(c)));
                    rulesService.getScheduleEntries(id).forEach(s -> scheduleEntries.add(cloneScheduleEntry(s)));
                });
                // A clone is saved through addRule, so it carries the add title.
                setPageTitle("Add Signature Rule");
            }
            // Add mode, and any unrecognised mode, starts from an empty rule.
            default -> {
                bean = newRuleItem();
                setPageTitle("Add Signature Rule");
            }
        }
		// setBean pushes the bean's values into every bound field, which fires the radio
		// value-change listeners when a value changes. The explicit refresh calls below also cover
		// the case where the value is unchanged and no listener fires.
		binder.setBean(bean);
		// These calls make the grids reread the lists that were filled above.
		conditionDataProvider.refreshAll();
		exceptionDataProvider.refreshAll();
		scheduleDataProvider.refreshAll();
		// Both refreshes run after setBean, so they read the radio values of the newly loaded
		// rule.
		refreshScheduleControlsState();
		refreshPositionState();
    }

    private void setPageTitle(String text) {
        // The heading and the breadcrumb always show the same text.
        wndTitle.setText(text);
        wndBreadcrumbCurrent.setText(text);
    }

    private void refreshPositionState() {
        // The marker text field is shown only for the FIXED position. Hiding it does not clear the
        // marker value stored in the bean's position.
        wndTextPositionValue.setVisible(wndRadioPosition.getValue() == TemplatePositionType.FIXED);
    }

    private PolicyRuleConditionItem cloneCondition(PolicyRuleConditionItem source) {
        // The copy keeps the condition type and data but gets a new id.
        return new PolicyRuleConditionItem(UUID.randomUUID().toString(), source.getConditionType(), source.getData());
    }

    private PolicyRuleScheduleEntryItem cloneScheduleEntry(PolicyRuleScheduleEntryItem source) {
        // Every schedule field is copied except the id, which is replaced with a new random one.
        return new PolicyRuleScheduleEntryItem(UUID.randomUUID().toString(),
                source.getDateFrom(), source.getDateTo(), source.isAllDay(),
                source.getTimeFrom(), source.getTimeTo(), source.getPattern(), source.getWeekDays());
    }

    private SignatureRuleItem newRuleItem() {
        // A new rule is active, has an empty name and description, and has no template, so the
        // required check fails until a template is chosen. All conditions must match, any single
        // exception blocks the signature, and the rule is always on in the server's default time
        // zone with the regex position.
        return new SignatureRuleItem(
                UUID.randomUUID().toString(),
                true,
                "",
                "",
                null,
                ConditionMatchMode.ALL_MET,
                ConditionMatchMode.ANY_MET,
                true,
                ZoneId.systemDefault().getId(),
                SignaturePosition.regex()
        );
    }

    private void buildForm() {
        wndTextFieldName.setWidthFull();

        wndTextAreaDescription.setWidthFull();
        wndTextAreaDescription.setMaxHeight("100px");

        // An empty name fails validation on Save with the given message.
        binder.forField(wndTextFieldName)
                .asRequired("Rule name is required")
                .bind(SignatureRuleItem::getName, SignatureRuleItem::setName);
        binder.forField(wndTextAreaDescription)
                .bind(SignatureRuleItem::getDescription, SignatureRuleItem::setDescription);
        binder.forField(wndCheckboxActive)
                .bind(SignatureRuleItem::isActive, SignatureRuleItem::setActive);
        // The field works with template items while the bean stores only the template id. An id
        // that findById no longer finds shows as an empty field, which then fails the required
        // check when the user saves.
        binder.forField(wndTemplateField)
                .asRequired("Template is required")
                .withConverter(
                        template -> Objects.isNull(template) ? null : template.getId(),
                        id -> Objects.isNull(id) ? null : templatesService.findById(id).orElse(null)
                )
                .bind(SignatureRuleItem::getTemplateId, SignatureRuleItem::setTemplateId);

        wndRadioMatchMode.setLabel("Apply signature when");
        wndRadioMatchMode.setItems(ConditionMatchMode.values());
        wndRadioMatchMode.setItemLabelGenerator(ConditionMatchMode::getLabel);
		binder.forField(wndRadioMatchMode)
		        .bind(SignatureRuleItem::getConditionMatchMode, SignatureRuleItem::setConditionMatchMode);

        wndRadioExceptionMatchMode.setLabel("Don't apply signature when");
        wndRadioExceptionMatchMode.setItems(ConditionMatchMode.values());
        // The switch covers both match modes, so every option gets a label worded for exceptions.
        wndRadioExceptionMatchMode.setItemLabelGenerator(
                m -> switch (m) {
                    case ALL_MET -> "All exceptions are met";
                    case ANY_MET -> "Any exception is met";
                }
        );
		binder.forField(wndRadioExceptionMatchMode)
				.bind(SignatureRuleItem::getExceptionMatchMode, SignatureRuleItem::setExceptionMatchMode);

        wndRadioPosition.setLabel("Insert the signature");
        wndRadioPosition.setItems(TemplatePositionType.values());
        wndRadioPosition.setItemLabelGenerator(
                type -> switch (type) {
                    case REGEX -> "Before the quoted reply/forward history";
                    case FIXED -> "In place of a fixed text marker";
                }
        );
        // The position is stored as a single SignaturePosition. Each of the two fields writes by
        // building a new position that keeps the other part, so the radio choice and the marker
        // text can change independently.
        binder.forField(wndRadioPosition)
                .bind(
						item -> item.getPosition().type(),
						(item, value) ->
							item.setPosition(new SignaturePosition(value, item.getPosition().value()))
				);
		// Changing the position type shows or hides the marker text field straight away.
		wndRadioPosition.addValueChangeListener(event -> refreshPositionState());

        wndTextPositionValue.setWidthFull();
		wndTextPositionValue.setHelperText("The first occurrence of this text is replaced with the signature.");
		binder.forField(wndTextPositionValue)
				.bind(
						item -> item.getPosition().value(),
						(item, value) ->
							item.setPosition(new SignaturePosition(item.getPosition().type(), value))
				);

        Button wndButtonSave = new Button("Save", VaadinIcon.CHECK.create());
        wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonSave.addClickListener(event -> {
			// validate() marks every invalid field and returns their errors, which the failure
			// branch uses to choose a tab.
			BinderValidationStatus<SignatureRuleItem> status = binder.validate();
            if (status.isOk()) {
                // The service receives copies of the lists, so later changes to the form's lists
                // do not reach what it was given.
                ArrayList<PolicyRuleConditionItem> conditionsSnapshot = new ArrayList<>(conditionItems);
                ArrayList<PolicyRuleConditionItem> exceptionsSnapshot = new ArrayList<>(exceptionItems);
                // When always on is selected, the schedule entries are dropped on save even though
                // they stay in the grid; for example, two entries with always on save as zero.
                ArrayList<PolicyRuleScheduleEntryItem> scheduleSnapshot =
                        bean.isAlwaysOn() ? new ArrayList<>() : new ArrayList<>(scheduleEntries);
                // Only edit mode updates an existing rule; add and clone both insert a new one.
                if ("edit".equals(mode)) {
                    rulesService.updateRule(bean, conditionsSnapshot, exceptionsSnapshot, scheduleSnapshot);
                } else {
                    rulesService.addRule(bean, conditionsSnapshot, exceptionsSnapshot, scheduleSnapshot);
                }
                navigateBack();
            } else {
                // Takes the first reported invalid field that is a component and opens its tab;
                // for example, a missing template switches to the Signature tab.
                status.getFieldValidationErrors().stream()
                        .map(error -> error.getField())
                        .filter(Component.class::isInstance)
                        .map(Component.class::cast)
                        .findFirst()
                        .ifPresent(this::selectTabContaining);
            }
        });
        Button wndButtonCancel = new Button("Cancel");
		// Cancel navigates away without calling the service.
		wndButtonCancel.addClickListener(event -> navigateBack());

        HorizontalLayout wndButtonBar = new HorizontalLayout(wndButtonSave, wndButtonCancel);
        wndButtonBar.setAlignItems(Alignment.CENTER);

        setPadding(true);

        // The order of the addTab calls fixes the tab indexes, from General at 0 to Scheduler at
        // 5.
        wndTabSheet.setWidthFull();
        addTab("General", buildGeneralSection());
        addTab("Signature", buildSignatureSection());
        addTab("Conditions", buildConditionListSection(
                "Condition", conditionItems, conditionDataProvider, wndConditionsGrid, wndRadioMatchMode));
        addTab("Exceptions", buildConditionListSection(
                "Exception", exceptionItems, exceptionDataProvider, wndExceptionsGrid, wndRadioExceptionMatchMode));
        addTab("Positioning", buildPositionSection());
        addTab("Scheduler", buildScheduleSection());

        add(OnlineHelpLinks.header(wndTitle, ZrHelpPage.SIGNATURE_RULES_SIGNATURE),
				new ContentColumn("700px",
						new Breadcrumb()
								.link("Signature Rules", SignatureRulesView.class)
								.current(wndBreadcrumbCurrent),
						wndTabSheet,
						wndButtonBar));
    }

    private VerticalLayout buildGeneralSection() {
        return buildTabContent(wndTextFieldName, wndTextAreaDescription, wndCheckboxActive);
    }

    private VerticalLayout buildSignatureSection() {
        Span wndHint = new Span("Select an existing template or create one on the Templates page.");
        // The values after the commas are CSS fallbacks, used when the theme does not define those
        // properties.
        wndHint.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        wndHint.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");
        return buildTabContent(wndTemplateField, wndHint);
    }

	private Component buildPositionSection() {
        return buildTabContent(wndRadioPosition, wndTextPositionValue);
    }

    /**
     * The conditions and exceptions tabs both use this builder. Each call receives its own list,
     * data provider, grid and radio group, so the two sections never share state.
     */
    private Component buildConditionListSection(
            String columnHeader,
            List<PolicyRuleConditionItem> items,
            ListDataProvider<PolicyRuleConditionItem> dataProvider,
            Grid<PolicyRuleConditionItem> grid,
            RadioButtonGroup<ConditionMatchMode> radioGroup
	) {
        // Add is a menu bar rather than a button so it can hold nested submenus of condition
        // types.
        MenuBar wndMenuBarAdd = new MenuBar();
        MenuItem wndMenuItemAdd = wndMenuBarAdd.addItem("Add");
        populateConditionsMenu(wndMenuItemAdd.getSubMenu(), items, dataProvider);

        Button wndButtonEdit = new Button("Edit...", VaadinIcon.EDIT.create());
		Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
		Button wndButtonMoveUp = new Button("Move Up", VaadinIcon.ARROW_UP.create());
		Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());

		// All four buttons stay disabled until a row is selected.
		wndButtonEdit.setEnabled(false);
		wndButtonRemove.setEnabled(false);
		wndButtonMoveUp.setEnabled(false);
		wndButtonMoveDown.setEnabled(false);

		grid.addSelectionListener(e -> {
            Optional<PolicyRuleConditionItem> selected = e.getFirstSelectedItem();
            boolean hasSelection = selected.isPresent();

            wndButtonEdit.setEnabled(hasSelection);
            wndButtonRemove.setEnabled(hasSelection);

            if (hasSelection) {
                // Move Up is enabled unless the row is first, and Move Down unless it is last.
                // With three rows, index 0 enables only Down, index 1 enables both, and index 2
                // enables only Up; a single row enables neither.
                int idx = items.indexOf(selected.get());
				wndButtonMoveUp.setEnabled(idx > 0);
				wndButtonMoveDown.setEnabled(idx < items.size() - 1);
            } else {
				wndButtonMoveUp.setEnabled(false);
				wndButtonMoveDown.setEnabled(false);
            }
        });
        MoveButtons.followListChanges(grid, dataProvider, items, wndButtonMoveUp, wndButtonMoveDown);
		wndButtonEdit.addClickListener(event ->
			grid.getSelectedItems().stream().findFirst().ifPresent(item -> editCondition(item, dataProvider)));
		wndButtonRemove.addClickListener(event ->
                grid.getSelectedItems().stream().findFirst().ifPresent(item -> {
                    // After the row is removed, deselectAll fires the selection listener with no
                    // selection, which disables the four buttons again.
                    items.remove(item);
                    grid.deselectAll();
                    dataProvider.refreshAll();
                }));
		wndButtonMoveUp.addClickListener(event ->
                grid.getSelectedItems().stream().findFirst().ifPresent(item -> {
                    int idx = items.indexOf(item);
                    // A row already at the top is left where it is.
                    if (idx > 0) {
                        Collections.swap(items, idx, idx - 1);
                        dataProvider.refreshAll();
                        // The moved row is selected again after the refresh.
                        grid.select(item);
                    }
                }));
		wndButtonMoveDown.addClickListener(event ->
                grid.getSelectedItems().stream().findFirst().ifPresent(item -> {
                    int idx = items.indexOf(item);
                    // A row already at the bottom is left where it is.
                    if (idx < items.size() - 1) {
                        Collections.swap(items, idx, idx + 1);
                        dataProvider.refreshAll();
                        grid.select(item);
                    }
                }));

        grid.addColumn(PolicyRuleConditionItem::getDisplayName)
                .setHeader(columnHeader)
                .setAutoWidth(true);
        grid.setDataProvider(dataProvider);
        grid.setHeight("200px");
		// Double-clicking a row does the same as the Edit button.
		grid.addItemDoubleClickListener(event ->
                editCondition(event.getItem(), dataProvider));

        HorizontalLayout wndToolbar = new HorizontalLayout(
                wndMenuBarAdd, wndButtonEdit, wndButtonRemove, wndButtonMoveUp, wndButtonMoveDown
        );
        wndToolbar.setAlignItems(Alignment.CENTER);

        // The match-mode radio group sits under the grid it applies to.
        return buildTabContent(wndToolbar, grid, radioGroup);
    }

    private void populateConditionsMenu(
            SubMenu rootSubMenu,
            List<PolicyRuleConditionItem> items,
            ListDataProvider<PolicyRuleConditionItem> dataProvider
	) {
		SubMenu messageSubMenu = null;
		SubMenu attachmentsSubMenu = null;
		// Handlers are offered in the order the registry returns them, minus the NOT_OFFERED
		// types.
		List<PolicyRuleConditionHandler> offered = conditionRegistry.all().stream()
				.filter(candidate -> !NOT_OFFERED.contains(candidate.conditionType()))
				.toList();

		for (PolicyRuleConditionHandler handler : offered) {
			SubMenu target;
			switch (categorise(handler.conditionType())) {
				case MESSAGE -> {
					// The Message submenu is created when the first message handler comes up, so
					// it appears only if at least one such condition is offered, and it takes that
					// handler's place in the registry order.
					if (Objects.isNull(messageSubMenu)) {
						messageSubMenu = rootSubMenu.addItem("Message").getSubMenu();
					}
					target = messageSubMenu;
				}
				case ATTACHMENTS -> {
					// The Attachments submenu is created in the same on-demand way as the Message
					// submenu.
					if (Objects.isNull(attachmentsSubMenu)) {
						attachmentsSubMenu = rootSubMenu.addItem("Attachments").getSubMenu();
					}
					target = attachmentsSubMenu;
				}
				default -> target = rootSubMenu;
			}
			// Null data opens the dialog for a new condition. Its callback appends the condition
			// with a new id at the end of the list; if the dialog never calls back, nothing is
			// added.
			target.addItem(conditionMenuLabel(handler), event ->
					handler.openDialog(ZrRuleDocs.SIGNATURE, null, newData -> {
						items.add(new PolicyRuleConditionItem(UUID.randomUUID().toString(), handler.conditionType(), newData));
						dataProvider.refreshAll();
					}));
		}
	}

    private void editCondition(PolicyRuleConditionItem item, ListDataProvider<PolicyRuleConditionItem> dataProvider) {
        // The handler is looked up by the item's type, and a type with no registered handler makes
        // Edit do nothing. The data is replaced on the existing item, so it keeps its id and its
        // place in the list.
        conditionRegistry.get(item.getConditionType()).ifPresent(handler ->
                handler.openDialog(ZrRuleDocs.SIGNATURE, item.getData(), newData -> {
                    item.setData(newData);
                    dataProvider.refreshAll();
                }));
    }

    private Component buildScheduleSection() {
		wndRadioScheduleMode.setLabel("Schedule");
        // TRUE stands for always on and FALSE for a custom schedule, matching the bean's alwaysOn
        // flag.
        wndRadioScheduleMode.setItems(Boolean.TRUE, Boolean.FALSE);
        wndRadioScheduleMode.setItemLabelGenerator(
                value ->
                        Objects.equals(value, Boolean.TRUE) ? "Always on" : "Custom schedule");
		binder.forField(wndRadioScheduleMode)
				.bind(SignatureRuleItem::isAlwaysOn, SignatureRuleItem::setAlwaysOn);
		wndRadioScheduleMode.addValueChangeListener(event ->
                refreshScheduleControlsState());

        wndButtonScheduleAdd = new Button("Add", VaadinIcon.PLUS.create());
        wndButtonScheduleEdit = new Button("Edit...", VaadinIcon.EDIT.create());
        wndButtonScheduleRemove = new Button("Remove", VaadinIcon.TRASH.create());
        // Edit and Remove wait for a selected row, and refreshScheduleControlsState also requires
        // custom mode.
        wndButtonScheduleEdit.setEnabled(false);
        wndButtonScheduleRemove.setEnabled(false);

		// Null tells the dialog to create a new entry.
		wndButtonScheduleAdd.addClickListener(event -> openScheduleEntryDialog(null));
		wndButtonScheduleEdit.addClickListener(event ->
                wndScheduleGrid.getSelectedItems().stream().findFirst().ifPresent(this::openScheduleEntryDialog));
		wndButtonScheduleRemove.addClickListener(event ->
                wndScheduleGrid.getSelectedItems().stream().findFirst().ifPresent(item -> {
                    scheduleEntries.remove(item);
                    wndScheduleGrid.deselectAll();
                    scheduleDataProvider.refreshAll();
                    refreshScheduleControlsState();
                }));

        wndScheduleGrid.addColumn(
                PolicyRuleScheduleEntryItem::getDisplayName)
                .setHeader("Time range")
                .setAutoWidth(true);
        wndScheduleGrid.setDataProvider(scheduleDataProvider);
        wndScheduleGrid.setHeight("200px");
		wndScheduleGrid.addItemDoubleClickListener(event ->
                openScheduleEntryDialog(event.getItem()));
		wndScheduleGrid.addSelectionListener(e ->
                refreshScheduleControlsState());

        // The TreeSet sorts the zone ids alphabetically, so the combo box lists them in that
        // order.
        TreeSet<String> zoneIds = new TreeSet<>(ZoneId.getAvailableZoneIds());
        wndComboBoxTimeZone.setItems(zoneIds);
        wndComboBoxTimeZone.setWidth("320px");
        // The time zone stays bound even while the combo box is disabled for always-on rules.
        binder.forField(wndComboBoxTimeZone)
                .bind(SignatureRuleItem::getTimeZone, SignatureRuleItem::setTimeZone);

        HorizontalLayout wndToolbar = new HorizontalLayout(
                wndButtonScheduleAdd, wndButtonScheduleEdit, wndButtonScheduleRemove);
        wndToolbar.setAlignItems(Alignment.CENTER);

        HorizontalLayout wndTimeZoneRow = new HorizontalLayout(wndComboBoxTimeZone);
        wndTimeZoneRow.setAlignItems(Alignment.END);

        return buildTabContent(
                wndRadioScheduleMode, wndToolbar, wndScheduleGrid, wndTimeZoneRow);
    }

    private void refreshScheduleControlsState() {
        // Only an explicit FALSE counts as a custom schedule; a null value, with nothing picked,
        // disables the schedule controls just as always on does.
        boolean custom = Boolean.FALSE.equals(wndRadioScheduleMode.getValue());

        // The null checks let this method run before buildScheduleSection has created the buttons.
        if (Objects.nonNull(wndButtonScheduleAdd)) {
            wndButtonScheduleAdd.setEnabled(custom);
        }
        // The grid and the time zone are disabled rather than hidden, so the entries stay visible
        // under always on.
        wndScheduleGrid.setEnabled(custom);
        wndComboBoxTimeZone.setEnabled(custom);

        // Edit and Remove need both custom mode and a selected row.
        boolean hasSelection = !wndScheduleGrid.getSelectedItems().isEmpty();
        if (Objects.nonNull(wndButtonScheduleEdit)) {
            wndButtonScheduleEdit.setEnabled(custom && hasSelection);
        }
        if (Objects.nonNull(wndButtonScheduleRemove)) {
            wndButtonScheduleRemove.setEnabled(custom && hasSelection);
        }
    }

    private void openScheduleEntryDialog(PolicyRuleScheduleEntryItem existing) {
        // A new entry is appended when the dialog saves it. For an existing entry the list is not
        // changed; the grid only refreshes to show whatever the dialog altered.
        ScheduleEntryDialog.open(ZrRuleDocs.SIGNATURE, existing, saved -> {
            if (Objects.isNull(existing)) {
                scheduleEntries.add(saved);
            }
            scheduleDataProvider.refreshAll();
            refreshScheduleControlsState();
        });
    }

    private VerticalLayout buildTabContent(Component... components) {
        // Every tab's content is wrapped in a padded, spaced vertical layout.
        VerticalLayout content = new VerticalLayout(components);
        content.setPadding(true);
        content.setSpacing(true);
        return content;
    }

    private void addTab(String label, Component content) {
        // The sheet and tabContents receive the content in the same call, which keeps their
        // indexes aligned.
        wndTabSheet.add(label, content);
        tabContents.add(content);
    }

    private void selectTabContaining(Component field) {
        // Walks from the field up through its parents until it reaches a tab's content, then
        // selects that tab; for example, the marker text field's parent is the Positioning content
        // at index 4. If no ancestor matches, the selected tab stays as it is.
        for (Component current = field; Objects.nonNull(current); current = current.getParent().orElse(null)) {
            int index = tabContents.indexOf(current);
            if (index >= 0) {
                wndTabSheet.setSelectedIndex(index);
                return;
            }
        }
    }

    private void navigateBack() {
		// Save and Cancel both return to the signature rules list.
		UI.getCurrent().navigate(SignatureRulesView.class);
    }
}
