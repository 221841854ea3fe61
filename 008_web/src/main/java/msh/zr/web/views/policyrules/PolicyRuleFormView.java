/*
 * Serves the page that adds, edits or clones one policy rule inside a rule group, picked by the
 * mode route parameter. The constructor builds every tab, grid, menu and binding once, and
 * beforeEnter reloads the rule and its four child lists (conditions, exceptions, actions, schedule
 * entries) from PolicyRulesService on each navigation. The rule's own fields are bound to one
 * PolicyRuleItem through the Binder. The child lists are plain ArrayLists that the grids read
 * through ListDataProviders, so each change to a list is followed by refreshAll. Save validates
 * the binder, copies the lists, and hands everything to the service: as an update in edit mode, or
 * as a new rule otherwise. It then returns to the group's rule list.
 */
package msh.zr.web.views.policyrules;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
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
import com.vaadin.flow.router.RouterLink;

import jakarta.annotation.security.PermitAll;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;

import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.service.PolicyRuleActionRegistry;
import msh.zr.web.service.PolicyRuleConditionRegistry;
import msh.zr.web.service.PolicyRulesService;
import msh.zr.web.views.Breadcrumb;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.MoveButtons;
import msh.zr.web.views.policyrules.actions.PolicyRuleActionHandler;
import msh.zr.web.views.policyrules.actions.PolicyRuleActionItem;
import msh.zr.web.views.policyrules.conditions.PolicyRuleConditionHandler;

/**
 * The optional ruleId is read only in edit and clone mode; beforeEnter treats any mode value other
 * than edit or clone as add.
 */
@Route(value = "policy-rules/:groupId/rules/form/:mode/:ruleId?", layout = MainLayout.class)
@PageTitle("Policy Rule - MSH Zimbra Rules")
@PermitAll
public class PolicyRuleFormView extends VerticalLayout implements BeforeEnterObserver {

	/**
	 * Submenu buckets for the condition Add menu; TOP_LEVEL entries go straight into the root
	 * submenu instead of a named one.
	 */
	private enum ConditionMenuCategory { TOP_LEVEL, MESSAGE, ATTACHMENTS }
	/**
	 * Submenu buckets for the action Add menu, chosen per action type by
	 * categorise(PolicyRuleActionType).
	 */
	private enum ActionMenuCategory    { TOP_LEVEL, MESSAGE, SUBJECT, RECIPIENTS, ATTACHMENTS, HEADERS, OTHER }

	private final PolicyRulesService               rulesService;
	private final PolicyRuleActionRegistry         actionRegistry;
	private final PolicyRuleConditionRegistry      conditionRegistry;

	/**
	 * Bound with setBean in beforeEnter, so valid field edits are written straight into bean
	 * without a separate write step; Save depends on this when it reads bean.isAlwaysOn() and
	 * passes bean on.
	 */
	private final Binder<PolicyRuleItem> binder = new Binder<>(PolicyRuleItem.class);

	// Page-level breadcrumb
	private final RouterLink wndBreadcrumbGroup   = new RouterLink();
	private final H2         wndTitle             = new H2();
	private final Span       wndBreadcrumbCurrent = new Span();

	// Tab sheet
	private final TabSheet             wndTabSheet    = new TabSheet();
	/**
	 * Holds each tab's content in the order addTab was called, so an index here equals the tab
	 * index that selectTabContaining selects.
	 */
	private final List<Component>      tabContents    = new ArrayList<>();

	// ── General section ──────────────────────────────────────────────────────
	private final TextField   wndTextFieldName        = new TextField("Rule Name");
	private final TextArea    wndTextAreaDescription  = new TextArea("Description");
	private final Checkbox    wndCheckboxActive       = new Checkbox("Active");

	// ── Conditions section ───────────────────────────────────────────────────
	private final List<PolicyRuleConditionItem>              conditionItems        = new ArrayList<>();
	/**
	 * Wraps conditionItems itself rather than a copy, so code edits the list and then calls
	 * refreshAll for the grid to show the change.
	 */
	private final ListDataProvider<PolicyRuleConditionItem>  conditionDataProvider = new ListDataProvider<>(conditionItems);
	private final Grid<PolicyRuleConditionItem>              wndConditionsGrid     = new Grid<>();
	private final RadioButtonGroup<ConditionMatchMode>       wndRadioMatchMode     = new RadioButtonGroup<>();

	// ── Exceptions section ───────────────────────────────────────────────────
	private final List<PolicyRuleConditionItem>              exceptionItems        = new ArrayList<>();
	/**
	 * Wraps exceptionItems directly, the same pattern as the conditions provider.
	 */
	private final ListDataProvider<PolicyRuleConditionItem>  exceptionDataProvider = new ListDataProvider<>(exceptionItems);
	private final Grid<PolicyRuleConditionItem>              wndExceptionsGrid     = new Grid<>();
	private final RadioButtonGroup<ConditionMatchMode>       wndRadioExceptionMatchMode = new RadioButtonGroup<>();

	// ── Actions section ──────────────────────────────────────────────────────
	private final List<PolicyRuleActionItem>                 actionItems           = new ArrayList<>();
	/**
	 * Wraps actionItems directly; add, edit, remove and move all refresh through it.
	 */
	private final ListDataProvider<PolicyRuleActionItem>     actionDataProvider    = new ListDataProvider<>(actionItems);
	private final Grid<PolicyRuleActionItem>                 wndActionsGrid        = new Grid<>();

	// ── Scheduler section ────────────────────────────────────────────────────
	private final List<PolicyRuleScheduleEntryItem>              scheduleEntries      = new ArrayList<>();
	/**
	 * Wraps scheduleEntries directly; entries stay here even while the rule is always on.
	 */
	private final ListDataProvider<PolicyRuleScheduleEntryItem>  scheduleDataProvider = new ListDataProvider<>(scheduleEntries);
	private final Grid<PolicyRuleScheduleEntryItem>              wndScheduleGrid      = new Grid<>();
	private final RadioButtonGroup<Boolean>                      wndRadioScheduleMode = new RadioButtonGroup<>();
	private final ComboBox<String>                               wndComboBoxTimeZone  = new ComboBox<>("Time zone");
	/**
	 * These three stay null until buildScheduleSection creates them, which is why
	 * refreshScheduleControlsState checks them before use.
	 */
	private Button wndButtonScheduleAdd;
	private Button wndButtonScheduleEdit;
	private Button wndButtonScheduleRemove;

	// ── Next section ─────────────────────────────────────────────────────────
	private final RadioButtonGroup<Boolean>           wndRadioNextIfApplied    = new RadioButtonGroup<>();
	private final RadioButtonGroup<Boolean>           wndRadioNextIfNotApplied = new RadioButtonGroup<>();

	// State
	private PolicyRuleItem bean;
	/**
	 * Only the literal value edit makes Save call updateRule, so clone, add and any unknown mode
	 * all create a new rule.
	 */
	private String         mode    = "add";
	/**
	 * Empty string when the route gives no group id; used for new rules, clones, the breadcrumb
	 * link and the way back to the list.
	 */
	private String         groupId;

	public PolicyRuleFormView(PolicyRulesService rulesService,
			PolicyRuleActionRegistry actionRegistry, PolicyRuleConditionRegistry conditionRegistry) {
		this.rulesService      = rulesService;
		this.actionRegistry    = actionRegistry;
		this.conditionRegistry = conditionRegistry;
		// Runs once per view instance, so components and listeners are made here and beforeEnter
		// only refills their data.
		buildForm();
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		RouteParameters params = event.getRouteParameters();
		groupId = params.get("groupId").orElse("");
		mode    = params.get("mode").orElse("add");

		// The breadcrumb shows the group's name, or Rules when the service finds no group for the
		// id.
		wndBreadcrumbGroup.setText(rulesService.getGroup(groupId)
				.map(PolicyRuleGroupItem::getName).orElse("Rules"));
		wndBreadcrumbGroup.setRoute(PolicyRuleListView.class, new RouteParameters("groupId", groupId));

		// The lists are emptied first so that entries loaded by an earlier navigation into this
		// same instance don't carry over into the new rule.
		conditionItems.clear();
		exceptionItems.clear();
		actionItems.clear();
		scheduleEntries.clear();

		switch (mode) {
			case "edit" -> {
				// If the id is absent or unknown the form falls back to a fresh default rule; the
				// child lists are still loaded whenever an id is given.
				bean = params.get("ruleId").flatMap(rulesService::getRule).orElseGet(this::newRuleItem);
				params.get("ruleId").ifPresent(id -> {
					conditionItems.addAll(rulesService.getConditions(id));
					exceptionItems.addAll(rulesService.getExceptions(id));
					actionItems.addAll(rulesService.getActions(id));
					scheduleEntries.addAll(rulesService.getScheduleEntries(id));
				});
				setPageTitle("Edit Policy Rule");
			}
			case "clone" -> {
				// The copy gets a fresh id, a name prefixed with Clone of, and the group from the
				// current route rather than the source's group; every other setting is carried
				// over, so a rule named Spam filter becomes Clone of Spam filter.
				bean = params.get("ruleId").flatMap(rulesService::getRule)
						.map(r -> new PolicyRuleItem(
								UUID.randomUUID().toString(), r.isActive(), "Clone of " + r.getName(),
								groupId, r.getDescription(),
								r.getConditionMatchMode(), r.getExceptionMatchMode(),
								r.isAlwaysOn(), r.getTimeZone(), r.isNextIfApplied(), r.isNextIfNotApplied()))
						.orElseGet(this::newRuleItem);
				// Each child item is rebuilt with a new UUID so the clone shares no item ids with
				// its source.
				params.get("ruleId").ifPresent(id -> {
					rulesService.getConditions(id).forEach(c ->
							conditionItems.add(cloneCondition(c)));
					rulesService.getExceptions(id).forEach(c ->
							exceptionItems.add(cloneCondition(c)));
					rulesService.getActions(id).forEach(a ->
							actionItems.add(cloneAction(a)));
					rulesService.getScheduleEntries(id).forEach(s ->
							scheduleEntries.add(cloneScheduleEntry(s)));
				});
				// Clone shows the add title because Save will create a new rule for it through
				// addRule.
				setPageTitle("Add Policy Rule");
			}
			default -> {
				bean = newRuleItem();
				setPageTitle("Add Policy Rule");
			}
		}

		// setBean pushes the rule's values into every bound field, including the schedule and next
		// radios and the time zone combo box.
		binder.setBean(bean);
		// The grids are refreshed only now, after the lists above were refilled in place.
		conditionDataProvider.refreshAll();
		exceptionDataProvider.refreshAll();
		actionDataProvider.refreshAll();
		scheduleDataProvider.refreshAll();
		// Called explicitly because setBean fires no value change when the schedule radio already
		// held the same value, so its listener alone could leave the buttons in a stale state.
		refreshScheduleControlsState();
	}

	/**
	 * Keeps the heading and the last breadcrumb entry showing the same text.
	 */
	private void setPageTitle(String text) {
		wndTitle.setText(text);
		wndBreadcrumbCurrent.setText(text);
	}

	/**
	 * Keeps type and data but gives the copy a fresh UUID, so the clone and its source remain
	 * distinct items.
	 */
	private PolicyRuleConditionItem cloneCondition(PolicyRuleConditionItem source) {
		return new PolicyRuleConditionItem(UUID.randomUUID().toString(),
				source.getConditionType(), source.getData());
	}

	/**
	 * Carries over every schedule field (dates, all-day flag, times, pattern, week days) under a
	 * new UUID.
	 */
	private PolicyRuleScheduleEntryItem cloneScheduleEntry(PolicyRuleScheduleEntryItem source) {
		return new PolicyRuleScheduleEntryItem(UUID.randomUUID().toString(),
				source.getDateFrom(), source.getDateTo(), source.isAllDay(),
				source.getTimeFrom(), source.getTimeTo(),
				source.getPattern(), source.getWeekDays());
	}

	/**
	 * Defaults for a new rule: active, empty name and description, all conditions must match, any
	 * exception blocks, always on, the server's default time zone, and go on to the next rule in
	 * both outcomes. The empty name fails the required check, so Save stays blocked until a name
	 * is typed.
	 */
	private PolicyRuleItem newRuleItem() {
		return new PolicyRuleItem(
				UUID.randomUUID().toString(), true, "", groupId,
				"", ConditionMatchMode.ALL_MET, ConditionMatchMode.ANY_MET,
				true, ZoneId.systemDefault().getId(), true, true);
	}

	/**
	 * Same as cloneCondition but for actions: type and data kept, new UUID.
	 */
	private PolicyRuleActionItem cloneAction(PolicyRuleActionItem source) {
		return new PolicyRuleActionItem(UUID.randomUUID().toString(),
				source.getActionType(), source.getData());
	}

	// ── Form builder ─────────────────────────────────────────────────────────

	private void buildForm() {
		// ── Binder setup ─────────────────────────────────────────────────────
		wndTextFieldName.setWidthFull();
		// Full width with a 100px height cap so a long description doesn't push the tabs' other
		// content down.
		wndTextAreaDescription.setWidthFull();
		wndTextAreaDescription.setMaxHeight("100px");

		// asRequired is the only validator bound in this view, so a blank name is what Save's
		// error path jumps to, showing the General tab.
		binder.forField(wndTextFieldName).asRequired("Rule name is required")
				.bind(PolicyRuleItem::getName, PolicyRuleItem::setName);
		binder.forField(wndTextAreaDescription)
				.bind(PolicyRuleItem::getDescription, PolicyRuleItem::setDescription);
		binder.forField(wndCheckboxActive)
				.bind(PolicyRuleItem::isActive, PolicyRuleItem::setActive);

		// Conditions match mode
		wndRadioMatchMode.setLabel("Execute actions when");
		// The items are the ConditionMatchMode constants, labelled by getLabel, while the
		// exceptions group below words its labels itself.
		wndRadioMatchMode.setItems(ConditionMatchMode.values());
		wndRadioMatchMode.setItemLabelGenerator(ConditionMatchMode::getLabel);
		binder.forField(wndRadioMatchMode)
				.bind(PolicyRuleItem::getConditionMatchMode,
				      PolicyRuleItem::setConditionMatchMode);

		// Exceptions match mode
		wndRadioExceptionMatchMode.setLabel("Don't execute actions when");
		wndRadioExceptionMatchMode.setItems(ConditionMatchMode.values());
		// The switch covers ALL_MET and ANY_MET with no default, so a new ConditionMatchMode
		// constant fails to compile here until it gets a label.
		wndRadioExceptionMatchMode.setItemLabelGenerator(mode -> switch (mode) {
			case ALL_MET -> "All exceptions are met";
			case ANY_MET -> "Any exception is met";
		});
		binder.forField(wndRadioExceptionMatchMode)
				.bind(PolicyRuleItem::getExceptionMatchMode,
				      PolicyRuleItem::setExceptionMatchMode);

		// ── Action buttons ───────────────────────────────────────────────────
		Button wndButtonSave = new Button("Save", VaadinIcon.CHECK.create());
		wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		// Save does nothing with the service unless every binding validates; on failure it only
		// moves to the tab holding the first bad field.
		wndButtonSave.addClickListener(e -> {
			// validate runs every binding's validators and marks the failing fields in the UI.
			BinderValidationStatus<PolicyRuleItem> status = binder.validate();
			if (status.isOk()) {
				// The lists are copied so the service receives lists that later edits on this form
				// can't reorder or extend; the items inside are the same objects.
				List<PolicyRuleConditionItem> conditionsSnapshot = new ArrayList<>(conditionItems);
				List<PolicyRuleConditionItem> exceptionsSnapshot = new ArrayList<>(exceptionItems);
				List<PolicyRuleActionItem>    actionsSnapshot    = new ArrayList<>(actionItems);
				// When the rule is always on, any entries still in the grid are dropped and an
				// empty schedule is saved. With a custom schedule and two entries, both are sent
				// in grid order.
				List<PolicyRuleScheduleEntryItem> scheduleSnapshot =
						bean.isAlwaysOn() ? new ArrayList<>() : new ArrayList<>(scheduleEntries);
				// Clone and add share the addRule branch, since both beans carry a newly generated
				// id.
				if ("edit".equals(mode)) {
					rulesService.updateRule(bean, conditionsSnapshot, exceptionsSnapshot, actionsSnapshot, scheduleSnapshot);
				} else {
					rulesService.addRule(bean, conditionsSnapshot, exceptionsSnapshot, actionsSnapshot, scheduleSnapshot);
				}
				navigateBack();
			} else {
				// Takes the first failing field that is a component and shows the tab holding it,
				// so an error on a hidden tab becomes visible; a blank name while the Actions tab
				// is open switches to General.
				status.getFieldValidationErrors().stream()
						.map(error -> error.getField())
						.filter(Component.class::isInstance)
						.map(Component.class::cast)
						.findFirst()
						.ifPresent(this::selectTabContaining);
			}
		});

		Button wndButtonCancel = new Button("Cancel");
		wndButtonCancel.addClickListener(e -> navigateBack());

		HorizontalLayout wndButtonBar = new HorizontalLayout(wndButtonSave, wndButtonCancel);
		wndButtonBar.setAlignItems(FlexComponent.Alignment.CENTER);

		// ── Overall layout ───────────────────────────────────────────────────
		setPadding(true);

		wndTabSheet.setWidthFull();
		// Tabs are registered in display order, and tabContents follows the same order; Conditions
		// and Exceptions come from one builder fed with different lists, grids and radio groups.
		addTab("General",    buildGeneralSection());
		addTab("Actions",    buildActionsSection());
		addTab("Conditions",
				buildConditionListSection("Condition", conditionItems, conditionDataProvider,
						wndConditionsGrid, wndRadioMatchMode));
		addTab("Exceptions",
				buildConditionListSection("Exception", exceptionItems, exceptionDataProvider,
						wndExceptionsGrid, wndRadioExceptionMatchMode));
		addTab("Next",       buildNextSection());
		addTab("Scheduler",  buildScheduleSection());

		// The titled help header sits above a column that holds the breadcrumb, the tab sheet and
		// the Save and Cancel bar.
		add(OnlineHelpLinks.header(wndTitle, ZrHelpPage.POLICY_RULES),
		    new ContentColumn("700px",
				new Breadcrumb()
						.link("Policy Rules", PolicyRulesView.class)
						.link(wndBreadcrumbGroup)
						.current(wndBreadcrumbCurrent),
				wndTabSheet,
				wndButtonBar));
	}

	// ── General tab ──────────────────────────────────────────────────────────
	private VerticalLayout buildGeneralSection() {
		return buildTabContent(wndTextFieldName, wndTextAreaDescription, wndCheckboxActive);
	}

	// ── Conditions / Exceptions tab ──────────────────────────────────────────
	private Component buildConditionListSection(String columnHeader,
			List<PolicyRuleConditionItem> items, ListDataProvider<PolicyRuleConditionItem> dataProvider,
			Grid<PolicyRuleConditionItem> grid, RadioButtonGroup<ConditionMatchMode> radioGroup) {

		// Add dropdown menu bar
		MenuBar wndMenuBarAdd = new MenuBar();
		// Builds the toolbar and grid for one condition list. Conditions and Exceptions each call
		// this with their own items, provider, grid and radio group, and every listener below
		// closes over those parameters, so the two tabs don't share list state.
		MenuItem wndMenuItemAdd = wndMenuBarAdd.addItem("Add");
		SubMenu wndAddSubMenu = wndMenuItemAdd.getSubMenu();
		populateConditionsMenu(wndAddSubMenu, items, dataProvider);

		// Action buttons
		Button wndButtonEdit     = new Button("Edit...",   VaadinIcon.EDIT.create());
		Button wndButtonRemove   = new Button("Remove",    VaadinIcon.TRASH.create());
		Button wndButtonMoveUp   = new Button("Move Up",   VaadinIcon.ARROW_UP.create());
		Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());

		// Edit, Remove and the move buttons start disabled because the grid has no selection yet.
		wndButtonEdit.setEnabled(false);
		wndButtonRemove.setEnabled(false);
		wndButtonMoveUp.setEnabled(false);
		wndButtonMoveDown.setEnabled(false);

		// Recomputes the buttons from the selected item's position; with three items, selecting
		// the last one (index 2) enables Move Up and disables Move Down.
		grid.addSelectionListener(e -> {
			Optional<PolicyRuleConditionItem> selected = e.getFirstSelectedItem();
			boolean hasSelection = selected.isPresent();
			wndButtonEdit.setEnabled(hasSelection);
			wndButtonRemove.setEnabled(hasSelection);
			if (hasSelection) {
				int idx = items.indexOf(selected.get());
				wndButtonMoveUp.setEnabled(idx > 0);
				wndButtonMoveDown.setEnabled(idx < items.size() - 1);
			} else {
				wndButtonMoveUp.setEnabled(false);
				wndButtonMoveDown.setEnabled(false);
			}
		});
		MoveButtons.followListChanges(grid, dataProvider, items, wndButtonMoveUp, wndButtonMoveDown);

		wndButtonEdit.addClickListener(e -> grid.getSelectedItems().stream().findFirst()
						.ifPresent(item -> editCondition(item, items, dataProvider)));
		// Removal clears the selection, and the resulting selection event disables Edit, Remove
		// and both move buttons.
		wndButtonRemove.addClickListener(e -> grid.getSelectedItems().stream().findFirst().ifPresent(item -> {
					items.remove(item);
					grid.deselectAll();
					dataProvider.refreshAll();
				}));
		// Swaps the item with the one above it, refreshes, and selects it again so the highlight
		// follows the moved row, then recomputes the buttons; moving index 1 up places it at 0,
		// which turns Move Up off.
		wndButtonMoveUp.addClickListener(e -> grid.getSelectedItems().stream().findFirst().ifPresent(item -> {
					int idx = items.indexOf(item);
					if (idx > 0) {
						Collections.swap(items, idx, idx - 1);
						dataProvider.refreshAll();
						grid.select(item);
						int newIdx = items.indexOf(item);
						wndButtonMoveUp.setEnabled(newIdx > 0);
						wndButtonMoveDown.setEnabled(newIdx < items.size() - 1);
					}
				}));
		// Mirror of Move Up: with four items, moving index 2 down lands it at index 3, the last
		// slot, so Move Down turns off.
		wndButtonMoveDown.addClickListener(e -> grid.getSelectedItems().stream().findFirst().ifPresent(item -> {
					int idx = items.indexOf(item);
					if (idx < items.size() - 1) {
						Collections.swap(items, idx, idx + 1);
						dataProvider.refreshAll();
						grid.select(item);
						int newIdx = items.indexOf(item);
						wndButtonMoveUp.setEnabled(newIdx > 0);
						wndButtonMoveDown.setEnabled(newIdx < items.size() - 1);
					}
				}));

		// Rows appear in list order, which is the order the move buttons change and the order Save
		// passes to the service.
		grid.addColumn(PolicyRuleConditionItem::getDisplayName).setHeader(columnHeader).setAutoWidth(true);
		grid.setDataProvider(dataProvider);
		grid.setHeight("200px");

		// A double-click opens the same editor as the Edit button, for whichever list this grid
		// belongs to.
		grid.addItemDoubleClickListener(e -> editCondition(e.getItem(), items, dataProvider));

		HorizontalLayout wndToolbar = new HorizontalLayout(wndMenuBarAdd,
				wndButtonEdit, wndButtonRemove, wndButtonMoveUp, wndButtonMoveDown);
		wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
		// The match-mode radio is placed inside the tab body, so selectTabContaining can find it
		// like any other field.
		return buildTabContent(wndToolbar, grid, radioGroup);
	}

	/**
	 * Adds one menu entry per registered condition handler, in registry order. The Message and
	 * Attachments submenus are created only when the first handler of that category appears, so a
	 * category with no handlers gets no submenu and each submenu's position follows its first
	 * handler.
	 */
	private void populateConditionsMenu(SubMenu rootSubMenu,
			List<PolicyRuleConditionItem> items, ListDataProvider<PolicyRuleConditionItem> dataProvider) {
		SubMenu messageSubMenu     = null;
		SubMenu attachmentsSubMenu = null;

		for (PolicyRuleConditionHandler handler : conditionRegistry.all()) {
			SubMenu target = switch (categorise(handler.conditionType())) {
				case TOP_LEVEL    -> rootSubMenu;
				case MESSAGE      -> {
					if (Objects.isNull(messageSubMenu))     messageSubMenu     = rootSubMenu.addItem("Message").getSubMenu();
					yield messageSubMenu;
				}
				case ATTACHMENTS  -> {
					if (Objects.isNull(attachmentsSubMenu)) attachmentsSubMenu = rootSubMenu.addItem("Attachments").getSubMenu();
					yield attachmentsSubMenu;
				}
			};
			// Choosing an entry opens the handler's dialog with null data to mean a new condition;
			// its callback appends an item with a fresh UUID at the end of this tab's list.
			target.addItem(conditionMenuLabel(handler),
					e -> handler.openDialog(ZrRuleDocs.POLICY, null, newData -> {
						items.add(new PolicyRuleConditionItem(
								UUID.randomUUID().toString(), handler.conditionType(), newData));
						dataProvider.refreshAll();
					}));
		}
	}

	/**
	 * Gives short labels because the submenu already names the group: ATTACHMENT_TYPE shows Type
	 * under Attachments while MESSAGE_TYPE shows Type under Message. Of the eighteen types
	 * categorise lists, only ALL_MESSAGES and EXTERNAL_SCRIPT reach the default and keep the
	 * handler's own menuLabel.
	 */
	private static String conditionMenuLabel(PolicyRuleConditionHandler handler) {
		String raw = handler.menuLabel();
		return switch (handler.conditionType()) {
			case MESSAGE_SENDER                    -> "Sender";
			case MESSAGE_RECIPIENT                 -> "Recipient";
			case MESSAGE_RECIPIENTS_COUNT          -> "Recipients count";
			case MESSAGE_DIRECTION                 -> "Direction";
			case MESSAGE_TYPE                      -> "Type";
			case MESSAGE_HEADER                    -> "Header";
			case MESSAGE_KEYWORDS                  -> "Subject or body contains";
			case MESSAGE_SIZE                      -> "Size";
			case MESSAGE_COUNT_BASED_ON_SENDER     -> "Count based on sender";
			case MESSAGE_COUNT_BASED_ON_RECIPIENT  -> "Count based on recipient";
			case ATTACHMENT_NAME                   -> "Name";
			case ATTACHMENT_TYPE                   -> "Type";
			case ATTACHMENT_SIZE                   -> "Size";
			case ATTACHMENTS_COUNT                 -> "Count";
			case ARCHIVE_CONTENT                   -> "Archive content";
			case ATTACHMENT_ENCRYPTED              -> "Encrypted";
			default                                -> raw;
		};
	}

	/**
	 * Has no default, so every PolicyRuleConditionType constant must appear here, and a new one
	 * stops compilation until it is given a category.
	 */
	private static ConditionMenuCategory categorise(PolicyRuleConditionType type) {
		return switch (type) {
			case MESSAGE_SENDER,
				 MESSAGE_RECIPIENT,
				 MESSAGE_RECIPIENTS_COUNT,
				 MESSAGE_DIRECTION,
				 MESSAGE_TYPE,
				 MESSAGE_HEADER,
				 MESSAGE_KEYWORDS,
				 MESSAGE_SIZE,
				 MESSAGE_COUNT_BASED_ON_SENDER,
				 MESSAGE_COUNT_BASED_ON_RECIPIENT                -> ConditionMenuCategory.MESSAGE;
			case ATTACHMENT_NAME,
				 ATTACHMENT_TYPE,
				 ATTACHMENT_SIZE,
				 ATTACHMENTS_COUNT,
				 ARCHIVE_CONTENT,
				 ATTACHMENT_ENCRYPTED                            -> ConditionMenuCategory.ATTACHMENTS;
			case ALL_MESSAGES,
				 EXTERNAL_SCRIPT                                 -> ConditionMenuCategory.TOP_LEVEL;
		};
	}

	/**
	 * Looks up the handler for the item's type; a type with no registered handler gets an info
	 * dialog instead of an editor.
	 */
	@SuppressWarnings("SuspiciousMethodCalls")
	private void editCondition(PolicyRuleConditionItem item,
			List<PolicyRuleConditionItem> items, ListDataProvider<PolicyRuleConditionItem> dataProvider) {
		PolicyRuleConditionHandler handler = conditionRegistry.get(item.getConditionType()).orElse(null);
		if (Objects.isNull(handler)) {
			showInfoDialog("Edit Condition", "Edit condition - configuration coming soon.");
			return;
		}
		// The dialog starts from the item's current data, and the callback replaces the data on
		// the same item object, so the row keeps its id and position.
		handler.openDialog(ZrRuleDocs.POLICY, item.getData(), newData -> {
			item.setData(newData);
			dataProvider.refreshAll();
		});
	}

	// ── Actions tab ──────────────────────────────────────────────────────────
	private VerticalLayout buildActionsSection() {
		// Add dropdown menu bar
		MenuBar wndMenuBarAdd = new MenuBar();
		// Same toolbar pattern as the condition lists, but wired directly to the actionItems,
		// actionDataProvider and wndActionsGrid fields.
		MenuItem wndMenuItemAdd = wndMenuBarAdd.addItem("Add");
		SubMenu wndAddSubMenu = wndMenuItemAdd.getSubMenu();
		populateActionsMenu(wndAddSubMenu);

		// Action buttons
		Button wndButtonEdit     = new Button("Edit...",   VaadinIcon.EDIT.create());
		Button wndButtonRemove   = new Button("Remove",    VaadinIcon.TRASH.create());
		Button wndButtonMoveUp   = new Button("Move Up",   VaadinIcon.ARROW_UP.create());
		Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());

		wndButtonEdit.setEnabled(false);
		wndButtonRemove.setEnabled(false);
		wndButtonMoveUp.setEnabled(false);
		wndButtonMoveDown.setEnabled(false);

		// Button state follows the selected action's index exactly as in the condition tabs.
		wndActionsGrid.addSelectionListener(e -> {
			Optional<PolicyRuleActionItem> selected = e.getFirstSelectedItem();
			boolean hasSelection = selected.isPresent();
			wndButtonEdit.setEnabled(hasSelection);
			wndButtonRemove.setEnabled(hasSelection);
			if (hasSelection) {
				int idx = actionItems.indexOf(selected.get());
				wndButtonMoveUp.setEnabled(idx > 0);
				wndButtonMoveDown.setEnabled(idx < actionItems.size() - 1);
			} else {
				wndButtonMoveUp.setEnabled(false);
				wndButtonMoveDown.setEnabled(false);
			}
		});
		MoveButtons.followListChanges(wndActionsGrid, actionDataProvider, actionItems, wndButtonMoveUp, wndButtonMoveDown);

		wndButtonEdit.addClickListener(e -> wndActionsGrid.getSelectedItems().stream().findFirst().ifPresent(this::editAction));
		// Clearing the selection after removal lets the selection listener switch the buttons off
		// again.
		wndButtonRemove.addClickListener(e -> wndActionsGrid.getSelectedItems().stream().findFirst().ifPresent(item -> {
					actionItems.remove(item);
					wndActionsGrid.deselectAll();
					actionDataProvider.refreshAll();
				}));
		// Swap upward, refresh, reselect, then recompute the move buttons from the new index.
		wndButtonMoveUp.addClickListener(e -> wndActionsGrid.getSelectedItems().stream().findFirst().ifPresent(item -> {
					int idx = actionItems.indexOf(item);
					if (idx > 0) {
						Collections.swap(actionItems, idx, idx - 1);
						actionDataProvider.refreshAll();
						wndActionsGrid.select(item);
						int newIdx = actionItems.indexOf(item);
						wndButtonMoveUp.setEnabled(newIdx > 0);
						wndButtonMoveDown.setEnabled(newIdx < actionItems.size() - 1);
					}
				}));
		// Swap downward with the same refresh, reselect and recompute steps as Move Up.
		wndButtonMoveDown.addClickListener(e -> wndActionsGrid.getSelectedItems().stream().findFirst().ifPresent(item -> {
					int idx = actionItems.indexOf(item);
					if (idx < actionItems.size() - 1) {
						Collections.swap(actionItems, idx, idx + 1);
						actionDataProvider.refreshAll();
						wndActionsGrid.select(item);
						int newIdx = actionItems.indexOf(item);
						wndButtonMoveUp.setEnabled(newIdx > 0);
						wndButtonMoveDown.setEnabled(newIdx < actionItems.size() - 1);
					}
				}));

		// Rows use actionDisplayName, so a handler can describe the configured data instead of a
		// generic name.
		wndActionsGrid.addColumn(item -> actionDisplayName(item))
				.setHeader("Action").setAutoWidth(true);
		wndActionsGrid.setDataProvider(actionDataProvider);
		wndActionsGrid.setHeight("200px");

		wndActionsGrid.addItemDoubleClickListener(e -> editAction(e.getItem()));

		HorizontalLayout wndToolbar = new HorizontalLayout(wndMenuBarAdd,
				wndButtonEdit, wndButtonRemove, wndButtonMoveUp, wndButtonMoveDown);
		wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
		return buildTabContent(wndToolbar, wndActionsGrid);
	}

	/**
	 * Like the condition menu, this walks the registered action handlers in registry order and
	 * creates each named submenu only on first use.
	 */
	private void populateActionsMenu(SubMenu rootSubMenu) {
		SubMenu messageSubMenu     = null;
		SubMenu subjectSubMenu     = null;
		SubMenu recipientsSubMenu  = null;
		SubMenu attachmentsSubMenu = null;
		SubMenu headersSubMenu     = null;
		SubMenu otherSubMenu       = null;

		for (PolicyRuleActionHandler handler : actionRegistry.all()) {
			SubMenu target = switch (categorise(handler.actionType())) {
				case TOP_LEVEL -> rootSubMenu;
				case MESSAGE    -> { if (Objects.isNull(messageSubMenu))    { messageSubMenu    = rootSubMenu.addItem("Message").getSubMenu();    } yield messageSubMenu; }
				case SUBJECT    -> { if (Objects.isNull(subjectSubMenu))    { subjectSubMenu    = rootSubMenu.addItem("Subject").getSubMenu();    } yield subjectSubMenu; }
				case RECIPIENTS -> { if (Objects.isNull(recipientsSubMenu)) { recipientsSubMenu = rootSubMenu.addItem("Recipients").getSubMenu(); } yield recipientsSubMenu; }
				case ATTACHMENTS-> { if (Objects.isNull(attachmentsSubMenu)){ attachmentsSubMenu= rootSubMenu.addItem("Attachments").getSubMenu();} yield attachmentsSubMenu; }
				case HEADERS    -> { if (Objects.isNull(headersSubMenu))     { headersSubMenu    = rootSubMenu.addItem("Headers").getSubMenu();    } yield headersSubMenu; }
				case OTHER      -> { if (Objects.isNull(otherSubMenu))       { otherSubMenu      = rootSubMenu.addItem("Other").getSubMenu();      } yield otherSubMenu; }
			};
			// Action dialogs take only the data and a callback; null data means a new action,
			// which the callback appends with a fresh UUID.
			target.addItem(actionMenuLabel(handler),
					e -> handler.openDialog(null, newData -> {
						actionItems.add(new PolicyRuleActionItem(
								UUID.randomUUID().toString(), handler.actionType(), newData));
						actionDataProvider.refreshAll();
					}));
		}
	}

	/**
	 * Uses the handler's displayName only when a handler is registered for the type and the item
	 * has data; an item with null data, or with no handler for its type, shows its own
	 * getDisplayName.
	 */
	private String actionDisplayName(PolicyRuleActionItem item) {
		return actionRegistry.get(item.getActionType())
				.filter(handler -> Objects.nonNull(item.getData()))
				.map(handler -> handler.displayName(item.getData()))
				.orElseGet(item::getDisplayName);
	}

	/**
	 * Short labels shown under their submenu; categorise lists twenty action types and this switch
	 * names nineteen, so the default reaches only RUN_EXECUTABLE, which keeps the handler's
	 * menuLabel.
	 */
	private static String actionMenuLabel(PolicyRuleActionHandler handler) {
		return switch (handler.actionType()) {
			case BLOCK_MESSAGE              -> "Block";
			case NEW_MESSAGE                -> "New";
			case FORWARD_MESSAGE            -> "Forward";
			case CHANGE_MESSAGE_FORMAT      -> "Change format";
			case MODIFY_SUBJECT             -> "Modify";
			case REWRITE_SUBJECT            -> "Rewrite";
			case ADD_RECIPIENT              -> "Add";
			case REMOVE_RECIPIENT           -> "Remove";
			case MOVE_ALL_RECIPIENTS_TO_BCC -> "Move all to BCC";
			case REMOVE_ATTACHMENTS_BY_NAME -> "Remove by name";
			case REMOVE_ATTACHMENTS_BY_TYPE -> "Remove by type";
			case REMOVE_ATTACHMENTS_BY_SIZE -> "Remove by size";
			case COMPRESS_ATTACHMENTS       -> "Compress";
			case SAVE_ATTACHMENTS           -> "Save";
			case STRIP_ATTACHMENTS          -> "Strip";
			case ADD_ATTACHMENT             -> "Add";
			case ADD_HEADER                 -> "Add";
			case MODIFY_HEADER              -> "Modify";
			case REMOVE_HEADERS             -> "Remove";
			default                         -> handler.menuLabel();
		};
	}

	/**
	 * No default, so every PolicyRuleActionType constant must be placed in a category before this
	 * compiles.
	 */
	private static ActionMenuCategory categorise(PolicyRuleActionType type) {
		return switch (type) {
			case BLOCK_MESSAGE,
				 NEW_MESSAGE,
				 FORWARD_MESSAGE,
				 CHANGE_MESSAGE_FORMAT                                -> ActionMenuCategory.MESSAGE;
			case MODIFY_SUBJECT,
				 REWRITE_SUBJECT                                      -> ActionMenuCategory.SUBJECT;
			case ADD_RECIPIENT,
				 REMOVE_RECIPIENT,
				 MOVE_ALL_RECIPIENTS_TO_BCC                           -> ActionMenuCategory.RECIPIENTS;
			case REMOVE_ATTACHMENTS_BY_NAME,
				 REMOVE_ATTACHMENTS_BY_TYPE,
				 REMOVE_ATTACHMENTS_BY_SIZE,
				 COMPRESS_ATTACHMENTS,
				 SAVE_ATTACHMENTS,
				 STRIP_ATTACHMENTS,
				 ADD_ATTACHMENT                                       -> ActionMenuCategory.ATTACHMENTS;
			case ADD_HEADER,
				 MODIFY_HEADER,
				 REMOVE_HEADERS                                       -> ActionMenuCategory.HEADERS;
			case RUN_EXECUTABLE                                       -> ActionMenuCategory.OTHER;
		};
	}

	/**
	 * Edits in place like editCondition, replacing data on the same item, and shows an info dialog
	 * when no handler is registered for the type.
	 */
	@SuppressWarnings("SuspiciousMethodCalls")
	private void editAction(PolicyRuleActionItem item) {
		actionRegistry.get(item.getActionType()).ifPresentOrElse(
				handler -> handler.openDialog(item.getData(), newData -> {
					item.setData(newData);
					actionDataProvider.refreshAll();
				}),
				() -> showInfoDialog("Edit Action", "Edit action - configuration coming soon."));
	}

	// ── Scheduler tab ────────────────────────────────────────────────────────
	private Component buildScheduleSection() {
		// TRUE stands for Always on and FALSE for a custom schedule, matching
		// PolicyRuleItem.isAlwaysOn.
		wndRadioScheduleMode.setLabel("Schedule");
		wndRadioScheduleMode.setItems(Boolean.TRUE, Boolean.FALSE);
		wndRadioScheduleMode.setItemLabelGenerator(value -> Objects.equals(value, Boolean.TRUE) ? "Always on" : "Custom schedule");
		binder.forField(wndRadioScheduleMode)
				.bind(PolicyRuleItem::isAlwaysOn, PolicyRuleItem::setAlwaysOn);
		// This listener is registered before the schedule buttons exist, so any early call relies
		// on the null checks in refreshScheduleControlsState.
		wndRadioScheduleMode.addValueChangeListener(e -> refreshScheduleControlsState());

		wndButtonScheduleAdd    = new Button("Add",      VaadinIcon.PLUS.create());
		wndButtonScheduleEdit   = new Button("Edit...",  VaadinIcon.EDIT.create());
		wndButtonScheduleRemove = new Button("Remove",   VaadinIcon.TRASH.create());
		wndButtonScheduleEdit.setEnabled(false);
		wndButtonScheduleRemove.setEnabled(false);

		// Passing null tells the dialog to create a new entry rather than edit one.
		wndButtonScheduleAdd.addClickListener(e -> openScheduleEntryDialog(null));
		wndButtonScheduleEdit.addClickListener(e -> wndScheduleGrid.getSelectedItems().stream().findFirst()
						.ifPresent(item -> openScheduleEntryDialog(item)));
		// After removal the selection is cleared and the controls refreshed, which disables Edit
		// and Remove again.
		wndButtonScheduleRemove.addClickListener(e -> wndScheduleGrid.getSelectedItems().stream().findFirst().ifPresent(item -> {
					scheduleEntries.remove(item);
					wndScheduleGrid.deselectAll();
					scheduleDataProvider.refreshAll();
					refreshScheduleControlsState();
				}));

		wndScheduleGrid.addColumn(PolicyRuleScheduleEntryItem::getDisplayName)
				.setHeader("Time range").setAutoWidth(true);
		wndScheduleGrid.setDataProvider(scheduleDataProvider);
		wndScheduleGrid.setHeight("200px");
		wndScheduleGrid.addItemDoubleClickListener(e -> openScheduleEntryDialog(e.getItem()));
		// Selection changes enable Edit and Remove only while the schedule is custom.
		wndScheduleGrid.addSelectionListener(e -> refreshScheduleControlsState());

		// A TreeSet sorts the zone ids alphabetically for the combo box.
		TreeSet<String> zoneIds = new TreeSet<>(ZoneId.getAvailableZoneIds());
		wndComboBoxTimeZone.setItems(zoneIds);
		wndComboBoxTimeZone.setWidth("320px");
		binder.forField(wndComboBoxTimeZone)
				.bind(PolicyRuleItem::getTimeZone, PolicyRuleItem::setTimeZone);

		HorizontalLayout wndToolbar = new HorizontalLayout(
				wndButtonScheduleAdd, wndButtonScheduleEdit, wndButtonScheduleRemove);
		wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);

		HorizontalLayout wndTimeZoneRow = new HorizontalLayout(wndComboBoxTimeZone);
		wndTimeZoneRow.setAlignItems(FlexComponent.Alignment.END);

		return buildTabContent(wndRadioScheduleMode, wndToolbar, wndScheduleGrid, wndTimeZoneRow);
	}

	private void refreshScheduleControlsState() {
		// Only an explicit FALSE counts as custom, so TRUE or a null value disables the schedule
		// controls; with Always on chosen and a row selected, Edit and Remove still stay off.
		boolean custom = Boolean.FALSE.equals(wndRadioScheduleMode.getValue());
		if (Objects.nonNull(wndButtonScheduleAdd))    wndButtonScheduleAdd.setEnabled(custom);
		// The grid and time zone are disabled, not cleared, so entries survive switching modes
		// back and forth; Save drops them only if the rule is always on at that moment.
		wndScheduleGrid.setEnabled(custom);
		wndComboBoxTimeZone.setEnabled(custom);
		boolean hasSelection = !wndScheduleGrid.getSelectedItems().isEmpty();
		if (Objects.nonNull(wndButtonScheduleEdit))   wndButtonScheduleEdit.setEnabled(custom && hasSelection);
		if (Objects.nonNull(wndButtonScheduleRemove)) wndButtonScheduleRemove.setEnabled(custom && hasSelection);
	}

	private void openScheduleEntryDialog(PolicyRuleScheduleEntryItem existing) {
		ScheduleEntryDialog.open(ZrRuleDocs.POLICY, existing, saved -> {
			// New entries are appended; for an existing entry the list is left unchanged and the
			// grid is only refreshed.
			if (Objects.isNull(existing)) scheduleEntries.add(saved);
			scheduleDataProvider.refreshAll();
			refreshScheduleControlsState();
		});
	}

	// ── Next tab ─────────────────────────────────────────────────────────────
	private Component buildNextSection() {
		// TRUE means Go to the next rule and FALSE means Stop processing more rules, the same
		// pairing for both outcomes.
		wndRadioNextIfApplied.setLabel("If this rule is applied");
		wndRadioNextIfApplied.setItems(Boolean.TRUE, Boolean.FALSE);
		wndRadioNextIfApplied.setItemLabelGenerator(value -> Objects.equals(value, Boolean.TRUE) ? "Go to the next rule" : "Stop processing more rules");
		binder.forField(wndRadioNextIfApplied)
				.bind(PolicyRuleItem::isNextIfApplied, PolicyRuleItem::setNextIfApplied);

		wndRadioNextIfNotApplied.setLabel("If this rule is not applied");
		wndRadioNextIfNotApplied.setItems(Boolean.TRUE, Boolean.FALSE);
		wndRadioNextIfNotApplied.setItemLabelGenerator(value -> Objects.equals(value, Boolean.TRUE) ? "Go to the next rule" : "Stop processing more rules");
		binder.forField(wndRadioNextIfNotApplied)
				.bind(PolicyRuleItem::isNextIfNotApplied, PolicyRuleItem::setNextIfNotApplied);

		return buildTabContent(wndRadioNextIfApplied, wndRadioNextIfNotApplied);
	}

	// ── Tab helpers ──────────────────────────────────────────────────────────
	private VerticalLayout buildTabContent(Component... components) {
		// Each tab body is a padded, spaced vertical layout of the given components in argument
		// order.
		VerticalLayout content = new VerticalLayout(components);
		content.setPadding(true);
		content.setSpacing(true);
		return content;
	}

	private void addTab(String label, Component content) {
		// Adding to the tab sheet and to tabContents in the same call keeps their indexes aligned.
		wndTabSheet.add(label, content);
		tabContents.add(content);
	}

	// Walks up the component hierarchy until a tab's content is found and selects that tab
	private void selectTabContaining(Component field) {
		// Starts at the field itself and climbs through getParent; the name field's parent is the
		// General body at index 0, so that tab is chosen, and if the chain ends without a match no
		// tab changes.
		for (Component current = field; Objects.nonNull(current); current = current.getParent().orElse(null)) {
			int index = tabContents.indexOf(current);
			if (index >= 0) {
				wndTabSheet.setSelectedIndex(index);
				return;
			}
		}
	}

	// ── Shared helpers ───────────────────────────────────────────────────────

	private void showInfoDialog(String title, String message) {
		// A new dialog is built on every call, with a Close button and the policy rules help link.
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle(title);
		wndDialog.add(new Paragraph(message));
		Button wndButtonClose = new Button("Close",
				e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonClose);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.POLICY_RULES);
		wndDialog.open();
	}

	private void navigateBack() {
		// Returns to the group's rule list; Save and Cancel both leave through here, Save only
		// after the service call.
		UI.getCurrent().navigate(PolicyRuleListView.class, new RouteParameters("groupId", groupId));
	}
}
