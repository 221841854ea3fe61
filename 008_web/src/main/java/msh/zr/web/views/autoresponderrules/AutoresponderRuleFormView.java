/*
 * Provides the form for adding, editing or cloning an autoresponder rule, spread over General,
 * Auto Reply, Conditions, Exceptions, Protection and Scheduler tabs, with the Auto Reply tab split
 * into Subject, Message, Sender, Attachments and Headers sub-tabs. The constructor builds every
 * component and binding once through buildForm. Each navigation then runs beforeEnter, which reads
 * the mode and rule id from the route, fills the bean and the working lists for conditions,
 * exceptions, schedule entries and headers, and binds the bean. Save validates, copies the
 * attachments into the bean, passes copies of the working lists to AutoresponderRulesService, and
 * returns to the rule list. Grid dialogs and menus change only the in-memory lists, so nothing is
 * stored until Save.
 */
package msh.zr.web.views.autoresponderrules;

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
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.IntegerField;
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
import java.util.stream.Collectors;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.HeaderConditionType;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.lib.base.IntervalUnitType;
import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.actions.AttachmentEntry;
import msh.zr.store.rules.conditions.MessageHeaderConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.service.AttachmentsService;
import msh.zr.web.service.AutoresponderRulesService;
import msh.zr.web.service.PolicyRuleConditionRegistry;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.Breadcrumb;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.MoveButtons;
import msh.zr.web.views.attachments.StoredAttachmentItem;
import msh.zr.web.views.policyrules.ConditionMatchMode;
import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;
import msh.zr.web.views.policyrules.ScheduleEntryDialog;
import msh.zr.web.views.policyrules.conditions.PolicyRuleConditionHandler;
import msh.zr.web.views.templates.TemplateField;
import msh.zr.web.views.templates.TemplateItem;

/**
 * The route takes a required mode segment and an optional rule id, e.g.
 * autoresponder-rules/form/edit/<id> or autoresponder-rules/form/add; beforeEnter reads both.
 */
@Route(value = "autoresponder-rules/form/:mode/:ruleId?", layout = MainLayout.class)
@PageTitle("Autoresponder Rule - MSH Zimbra Rules")
@PermitAll
public class AutoresponderRuleFormView extends VerticalLayout implements BeforeEnterObserver {

    /**
     * Injected services: the rules service loads and stores rules with their child lists, and the
     * others back the template field, the stored attachment list and the condition Add menu.
     */
    private final AutoresponderRulesService rulesService;
    private final TemplatesService templatesService;
    private final AttachmentsService attachmentsService;
    private final PolicyRuleConditionRegistry conditionRegistry;

    /**
     * Bound with setBean in beforeEnter, so valid field edits are written straight into the
     * current bean; Save only validates and then hands the bean to the service.
     */
    private final Binder<AutoresponderRuleItem> binder = new Binder<>(AutoresponderRuleItem.class);

    /**
     * Both get the same text from setPageTitle, so the heading and the breadcrumb always match the
     * mode.
     */
    private final H2 wndTitle = new H2();
    private final Span wndBreadcrumbCurrent = new Span();

    private final TabSheet wndTabSheet = new TabSheet();
    /**
     * Kept in the order addTab adds tabs, so an index in this list is also the tab's index in
     * wndTabSheet; selectTabContaining relies on that.
     */
    private final List<Component> tabContents = new ArrayList<>();

    private final TabSheet wndAutoReplyTabSheet = new TabSheet();
    /**
     * Same index rule as tabContents, for the Auto Reply sub-tabs: Subject 0, Message 1, Sender 2,
     * Attachments 3, Headers 4.
     */
    private final List<Component> autoReplyTabContents = new ArrayList<>();

    private final TextField wndTextFieldName = new TextField("Rule Name");
    private final TextArea wndTextAreaDescription = new TextArea("Description");
    private final Checkbox wndCheckboxActive = new Checkbox("Active");

    /**
     * Created in the constructor rather than at its declaration because it needs the injected
     * TemplatesService.
     */
    private final TemplateField wndTemplateField;
    private final RadioButtonGroup<ContentFormatType> wndRadioFormat = new RadioButtonGroup<>();

    private final RadioButtonGroup<AutoreplySubjectUseType> wndRadioSubject = new RadioButtonGroup<>();
    private final TextField wndTextSubjectPrepend = new TextField("Prepend text");
    private final TextField wndTextSubjectThis = new TextField("Subject");

    private final RadioButtonGroup<OriginalMessageAttachType> wndRadioOriginal = new RadioButtonGroup<>();

    private final RadioButtonGroup<AutoreplySenderIsFromType> wndRadioSender = new RadioButtonGroup<>();
    private final TextField wndTextSenderFromEmail = new TextField("From address");
    private final RadioButtonGroup<AutoreplySendSeveralType> wndRadioSendSeveral = new RadioButtonGroup<>();
    private final TextField wndTextSendOneEmail = new TextField("From address");

    /**
     * Working copy of the rule's attachments shown in the attachments grid; the data provider
     * wraps this same list, so changes become visible only after refreshAll.
     */
    private final List<AttachmentEntry> attachmentEntries = new ArrayList<>();
    /**
     * Because the provider wraps attachmentEntries itself, the list must be changed in place
     * (clear/add/remove) and never replaced by a new list.
     */
    private final ListDataProvider<AttachmentEntry> attachmentsDataProvider = new ListDataProvider<>(attachmentEntries);
    private final Grid<AttachmentEntry> wndAttachmentsGrid = new Grid<>();

    private final Checkbox wndCheckboxProtection = new Checkbox("Enable loop protection");
    private final IntegerField wndIntegerFieldMax = new IntegerField("Max replies");
    private final IntegerField wndIntegerFieldInterval = new IntegerField("Per");
    private final ComboBox<IntervalUnitType> wndComboBoxPer = new ComboBox<>("Unit");

    /**
     * Working list of conditions, in the order the grid shows them and the order handed to the
     * service on Save; Move Up and Move Down reorder it in place.
     */
    private final List<PolicyRuleConditionItem> conditionItems = new ArrayList<>();
    private final ListDataProvider<PolicyRuleConditionItem> conditionDataProvider = new ListDataProvider<>(conditionItems);
    private final Grid<PolicyRuleConditionItem> wndConditionsGrid = new Grid<>();
    private final RadioButtonGroup<ConditionMatchMode> wndRadioMatchMode = new RadioButtonGroup<>();

    /**
     * Working list of exceptions, handled by the same section builder as conditions but with its
     * own grid, provider and match mode radio.
     */
    private final List<PolicyRuleConditionItem> exceptionItems = new ArrayList<>();
    private final ListDataProvider<PolicyRuleConditionItem> exceptionDataProvider = new ListDataProvider<>(exceptionItems);
    private final Grid<PolicyRuleConditionItem> wndExceptionsGrid = new Grid<>();
    private final RadioButtonGroup<ConditionMatchMode> wndRadioExceptionMatchMode = new RadioButtonGroup<>();

    /**
     * Working list of schedule entries; Save sends it only when the rule uses a custom schedule.
     */
    private final List<PolicyRuleScheduleEntryItem> scheduleEntries = new ArrayList<>();
    private final ListDataProvider<PolicyRuleScheduleEntryItem> scheduleDataProvider = new ListDataProvider<>(scheduleEntries);
    private final Grid<PolicyRuleScheduleEntryItem> wndScheduleGrid = new Grid<>();
    /**
     * TRUE stands for "Always on" and FALSE for "Custom schedule", bound to the bean's alwaysOn
     * flag.
     */
    private final RadioButtonGroup<Boolean> wndRadioScheduleMode = new RadioButtonGroup<>();
    private final ComboBox<String> wndComboBoxTimeZone = new ComboBox<>("Time zone");

    /**
     * Working list of extra MIME headers for the auto-reply; new rules start with two seeded
     * entries from seedAutoSubmittedDefaults.
     */
    private final List<MimeHeaderItem> headerItems = new ArrayList<>();
    private final ListDataProvider<MimeHeaderItem> headerDataProvider = new ListDataProvider<>(headerItems);
    private final Grid<MimeHeaderItem> wndHeadersGrid = new Grid<>();

    /**
     * Reloaded from AttachmentsService on every beforeEnter; used to label stored attachments in
     * the grid and to fill the chooser in the attachment dialog.
     */
    private List<StoredAttachmentItem> storedAttachments = List.of();

    /**
     * The rule being edited; replaced on every beforeEnter, and mutated directly by the binder and
     * by Save before it goes to the service.
     */
    private AutoresponderRuleItem bean;
    /**
     * Route mode: "edit" makes Save call updateRule, while any other value, including "clone",
     * makes it call addRule.
     */
    private String mode = "add";
    /**
     * Set only in buildScheduleSection, which is why refreshScheduleControlsState checks each for
     * null before use.
     */
    private Button wndButtonScheduleAdd;
    private Button wndButtonScheduleEdit;
    private Button wndButtonScheduleRemove;

    /**
     * Builds the whole component tree and all binder bindings once per view instance; rule data
     * arrives later through beforeEnter.
     */
    public AutoresponderRuleFormView(AutoresponderRulesService rulesService,
                                     TemplatesService templatesService,
                                     AttachmentsService attachmentsService,
                                     PolicyRuleConditionRegistry conditionRegistry) {
        this.rulesService = rulesService;
        this.templatesService = templatesService;
        this.attachmentsService = attachmentsService;
        this.conditionRegistry = conditionRegistry;
        this.wndTemplateField = new TemplateField("Auto-reply template", templatesService);
        // Runs after the services and the template field are assigned, since the bindings and
        // sections built there use them.
        buildForm();
    }

    // Categories used to group the Add menu into submenus.
    private enum ConditionMenuCategory {TOP_LEVEL, MESSAGE, ATTACHMENTS}

    // Condition types that are not offered in the Add menu.
    private static final Set<PolicyRuleConditionType> NOT_OFFERED = EnumSet.of(
            PolicyRuleConditionType.ARCHIVE_CONTENT,
            PolicyRuleConditionType.ATTACHMENT_ENCRYPTED
    );

    // Short menu label for a condition. Falls back to the registry label for any condition that
    // has no override below.
    private static String conditionMenuLabel(PolicyRuleConditionHandler handler) {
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

    /**
     * The switch has no default, so it has to list every constant of PolicyRuleConditionType;
     * adding a constant to that enum stops this from compiling until the constant is given a
     * category.
     */
    private static ConditionMenuCategory categorise(PolicyRuleConditionType type) {
        return switch (type) {
            case MESSAGE_SENDER, MESSAGE_RECIPIENT, MESSAGE_RECIPIENTS_COUNT, MESSAGE_DIRECTION,
                 MESSAGE_TYPE, MESSAGE_HEADER, MESSAGE_KEYWORDS, MESSAGE_SIZE,
                 MESSAGE_COUNT_BASED_ON_SENDER, MESSAGE_COUNT_BASED_ON_RECIPIENT ->
                    ConditionMenuCategory.MESSAGE;
            case ATTACHMENT_NAME, ATTACHMENT_TYPE, ATTACHMENT_SIZE, ATTACHMENTS_COUNT,
                 ARCHIVE_CONTENT, ATTACHMENT_ENCRYPTED -> ConditionMenuCategory.ATTACHMENTS;
            // These two go directly under the root Add menu rather than into a submenu.
            case ALL_MESSAGES, EXTERNAL_SCRIPT -> ConditionMenuCategory.TOP_LEVEL;
        };
    }

    /**
     * Fills the form for the mode in the route: edit loads the stored rule, clone copies it under
     * new ids, and anything else starts a new rule with loop-protection defaults.
     */
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        RouteParameters params = event.getRouteParameters();
        // A missing mode segment is treated as "add"; an unknown value also ends in the default
        // branch below.
        mode = params.get("mode").orElse("add");

        // The lists are fields of the view, so they are emptied first; otherwise a second
        // navigation on the same instance would add the loaded items on top of the earlier ones.
        conditionItems.clear();
        exceptionItems.clear();
        scheduleEntries.clear();
        headerItems.clear();

        switch (mode) {
            case "edit" -> {
                // If the id is missing or the service finds no rule, a fresh rule item is used
                // instead; mode stays "edit".
                bean = params.get("ruleId")
                        .flatMap(rulesService::getRule)
                        .orElseGet(this::newRuleItem);
                // The child lists are loaded by the route id as long as it is present, independent
                // of whether the rule itself was found.
                params.get("ruleId").ifPresent(id -> {
                    conditionItems.addAll(rulesService.getConditions(id));
                    exceptionItems.addAll(rulesService.getExceptions(id));
                    scheduleEntries.addAll(rulesService.getScheduleEntries(id));
                    headerItems.addAll(rulesService.getHeaders(id));
                });
                setPageTitle("Edit Autoresponder Rule");
            }
            case "clone" -> {
                // The copied rule gets a new id and a "Clone of" name, so Save, which calls
                // addRule in this mode, stores it beside the source rule.
                bean = params.get("ruleId")
                        .flatMap(rulesService::getRule)
                        .map(this::cloneItem)
                        .orElseGet(this::newRuleItem);
                params.get("ruleId").ifPresent(id -> {
                    // Each copied item gets a fresh id through the clone helpers, so the new rule
                    // shares no item ids with its source.
                    rulesService.getConditions(id).forEach(c -> conditionItems.add(cloneCondition(c)));
                    rulesService.getExceptions(id).forEach(c -> exceptionItems.add(cloneCondition(c)));
                    rulesService.getScheduleEntries(id).forEach(s -> scheduleEntries.add(cloneScheduleEntry(s)));
                    rulesService.getHeaders(id).forEach(h -> headerItems.add(cloneHeader(h)));
                });
                setPageTitle("Add Autoresponder Rule");
            }
            default -> {
                bean = newRuleItem();
                // Only brand-new rules get the seeded headers and exception; edit and clone keep
                // exactly what the source rule had.
                seedAutoSubmittedDefaults();
                setPageTitle("Add Autoresponder Rule");
            }
        }

        // Must come before the refresh calls below, because refreshAttachmentControls reads the
        // bean's attachments and the refresh*State methods read the values the binder has just put
        // into the fields.
        binder.setBean(bean);
        // Replaces the attachment grid contents from the new bean and reloads the stored
        // attachment list used for labels.
        refreshAttachmentControls();
        // The grids show the lists through their providers, so each provider is refreshed after
        // the lists were refilled above.
        conditionDataProvider.refreshAll();
        exceptionDataProvider.refreshAll();
        scheduleDataProvider.refreshAll();
        headerDataProvider.refreshAll();
        // Called directly because value change listeners fire only when a value changes; if the
        // new bean has the same values as the previous one, no listener would update visibility or
        // enabled state.
        refreshScheduleControlsState();
        refreshSubjectState();
        refreshSenderState();
        refreshProtectionState();
    }

    private void setPageTitle(String text) {
        wndTitle.setText(text);
        wndBreadcrumbCurrent.setText(text);
    }

    /**
     * Copies every rule setting, so the clone behaves like the source; only the id and the name
     * differ, e.g. "Vacation" becomes "Clone of Vacation".
     */
    private AutoresponderRuleItem cloneItem(AutoresponderRuleItem r) {
        return new AutoresponderRuleItem(
                // the clone is a new rule, so it gets a fresh id
                UUID.randomUUID().toString(),
                r.isActive(),
                "Clone of " + r.getName(),
                r.getDescription(),
                r.getTemplateId(),
                r.getFormat(),
                r.getSubjectUseType(),
                r.getSubjectPrepend(),
                r.getSubjectThis(),
                r.getOriginalMessageAttach(),
                r.getSenderIsFrom(),
                r.getSenderFromEmail(),
                r.getSendSeveral(),
                r.getSendOneEmail(),
                r.getConditionMatchMode(),
                r.getExceptionMatchMode(),
                r.isAlwaysOn(),
                r.getTimeZone(),
                r.isProtectionEnabled(),
                r.getProtectionMax(),
                r.getProtectionInterval(),
                r.getProtectionPer(),
                Objects.isNull(r.getAttachments()) ? new ArrayList<>() : new ArrayList<>(r.getAttachments())
        );
    }

    /**
     * Keeps the condition type and its data object as is and gives the copy a new id.
     */
    private PolicyRuleConditionItem cloneCondition(PolicyRuleConditionItem source) {
        return new PolicyRuleConditionItem(
                UUID.randomUUID().toString(), source.getConditionType(), source.getData());
    }

    /**
     * Copies every field of the schedule entry except the id, which is freshly generated.
     */
    private PolicyRuleScheduleEntryItem cloneScheduleEntry(PolicyRuleScheduleEntryItem source) {
        return new PolicyRuleScheduleEntryItem(
                UUID.randomUUID().toString(),
                source.getDateFrom(),
                source.getDateTo(),
                source.isAllDay(),
                source.getTimeFrom(),
                source.getTimeTo(),
                source.getPattern(),
                source.getWeekDays()
        );
    }

    /**
     * Defaults for a new rule: active, empty name, no template, HTML format, original subject with
     * "Auto: " ready as prepend text, reply from the recipient, all conditions must match, any
     * exception suppresses, always on, the server's time zone, and loop protection of 1 reply per
     * 1 day.
     */
    private AutoresponderRuleItem newRuleItem() {
        return new AutoresponderRuleItem(
                UUID.randomUUID().toString(),
                true,
                "",
                "",
                null,
                ContentFormatType.HTML,
                AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT,
                "Auto: ",
                "",
                OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL,
                AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT,
                "",
                AutoreplySendSeveralType.SEND_SEVERAL,
                "",
                ConditionMatchMode.ALL_MET,
                ConditionMatchMode.ANY_MET,
                true,
                java.time.ZoneId.systemDefault().getId(),
                true, 1, 1, IntervalUnitType.DAY,
                new ArrayList<>()
        );
    }

    /**
     * Sets up the General fields and their bindings, the auto-reply and protection bindings, both
     * match mode radios, the Save and Cancel buttons and then the six main tabs in their fixed
     * order.
     */
    private void buildForm() {
        wndTextFieldName.setWidthFull();
        wndTextAreaDescription.setWidthFull();
        wndTextAreaDescription.setMaxHeight("100px");

        // The only required field on the General tab; a blank name fails validation and makes Save
        // switch to this tab.
        binder.forField(wndTextFieldName)
                .asRequired("Rule name is required")
                .bind(AutoresponderRuleItem::getName, AutoresponderRuleItem::setName);

        binder.forField(wndTextAreaDescription)
                .bind(AutoresponderRuleItem::getDescription, AutoresponderRuleItem::setDescription);

        binder.forField(wndCheckboxActive)
                .bind(AutoresponderRuleItem::isActive, AutoresponderRuleItem::setActive);

        buildAutoReplyBindings();
        buildProtectionBindings();

        wndRadioMatchMode.setLabel("Send auto reply when");
        wndRadioMatchMode.setItems(ConditionMatchMode.values());
        wndRadioMatchMode.setItemLabelGenerator(ConditionMatchMode::getLabel);
        binder.forField(wndRadioMatchMode)
                .bind(AutoresponderRuleItem::getConditionMatchMode, AutoresponderRuleItem::setConditionMatchMode);

        wndRadioExceptionMatchMode.setLabel("Do not send auto reply when");
        wndRadioExceptionMatchMode.setItems(ConditionMatchMode.values());
        // The switch covers both ALL_MET and ANY_MET and has no default, so it has to name every
        // ConditionMatchMode constant.
        wndRadioExceptionMatchMode.setItemLabelGenerator(m -> switch (m) {
            case ALL_MET -> "All exceptions are met";
            case ANY_MET -> "Any exception is met";
        });
        binder.forField(wndRadioExceptionMatchMode)
                .bind(AutoresponderRuleItem::getExceptionMatchMode, AutoresponderRuleItem::setExceptionMatchMode);

        Button wndButtonSave = new Button("Save", VaadinIcon.CHECK.create());
        wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSave.addClickListener(e -> {
            // validate runs every binding's validators against the current field values; the bean
            // already holds the valid values because of setBean.
            BinderValidationStatus<AutoresponderRuleItem> status = binder.validate();
            if (status.isOk()) {
                // Copy the attachments into the bean and pass snapshots of the item lists to the
                // service.
                bean.setAttachments(collectAttachments());
                // Copies are passed so the service does not get the view's own lists, which the
                // next beforeEnter clears and refills.
                java.util.List<PolicyRuleConditionItem> conditionsSnapshot = new java.util.ArrayList<>(conditionItems);
                java.util.List<PolicyRuleConditionItem> exceptionsSnapshot = new java.util.ArrayList<>(exceptionItems);
                java.util.List<MimeHeaderItem> headersSnapshot = new java.util.ArrayList<>(headerItems);
                // An "always on" rule saves no custom schedule.
                java.util.List<PolicyRuleScheduleEntryItem> scheduleSnapshot = bean.isAlwaysOn()
                        ? new java.util.ArrayList<>()
                        : new java.util.ArrayList<>(scheduleEntries);
                // Any mode other than "edit" stores the bean as a new rule.
                if ("edit".equals(mode)) {
                    rulesService.updateRule(bean, conditionsSnapshot, exceptionsSnapshot, scheduleSnapshot, headersSnapshot);
                } else {
                    rulesService.addRule(bean, conditionsSnapshot, exceptionsSnapshot, scheduleSnapshot, headersSnapshot);
                }
                // Runs only after the service call returns; on validation failure the user stays
                // on the form.
                navigateBack();
            } else {
                // Validation failed on a field the user may not be looking at (e.g. "Rule name" on
                // the General tab). Select the tab that contains the first invalid field so the
                // error isn't hidden off-screen.
                status.getFieldValidationErrors().stream()
                        .map(error -> error.getField())
                        .filter(Component.class::isInstance)
                        .map(Component.class::cast)
                        .findFirst()
                        .ifPresent(this::selectTabContaining);
            }
        });

        // Leaves without calling the service, so the working lists and any pending dialogs'
        // changes are dropped.
        Button wndButtonCancel = new Button("Cancel");
        wndButtonCancel.addClickListener(e -> navigateBack());

        HorizontalLayout wndButtonBar = new HorizontalLayout(wndButtonSave, wndButtonCancel);
        wndButtonBar.setAlignItems(FlexComponent.Alignment.CENTER);

        setPadding(true);

        wndTabSheet.setWidthFull();
        // Order here fixes the tab indices: General 0, Auto Reply 1, Conditions 2, Exceptions 3,
        // Protection 4, Scheduler 5.
        addTab("General", buildGeneralSection());
        addTab("Auto Reply", buildAutoReplySection());
        addTab("Conditions", buildConditionListSection("Condition",
                conditionItems, conditionDataProvider, wndConditionsGrid, wndRadioMatchMode));
        addTab("Exceptions", buildConditionListSection("Exception",
                exceptionItems, exceptionDataProvider, wndExceptionsGrid, wndRadioExceptionMatchMode));
        addTab("Protection", buildProtectionSection());
        addTab("Scheduler", buildScheduleSection());

        add(
                OnlineHelpLinks.header(wndTitle, ZrHelpPage.AUTORESPONDER_RULES_AUTOREPLY),
                new ContentColumn("720px",
                        new Breadcrumb()
                                .link("Autoresponder Rules", AutoresponderRulesView.class)
                                .current(wndBreadcrumbCurrent),
                        wndTabSheet,
                        wndButtonBar
                )
        );
    }

    /**
     * Binds the template field and all Subject, Message and Sender controls; the subject and
     * sender radios also drive which extra text fields are shown.
     */
    private void buildAutoReplyBindings() {
        // The field holds a TemplateItem while the bean stores only its id; loading turns the id
        // back into an item through templatesService, and an id that no longer resolves leaves the
        // field empty, so the required check fails until another template is picked.
        binder.forField(wndTemplateField)
                .asRequired("Template is required")
                .withConverter(
                        (TemplateItem template) -> Objects.isNull(template) ? null : template.getId(),
                        (String id) -> Objects.isNull(id) ? null : templatesService.findById(id).orElse(null)
                )
                .bind(AutoresponderRuleItem::getTemplateId, AutoresponderRuleItem::setTemplateId);

        wndRadioFormat.setLabel("Auto-reply format");
        wndRadioFormat.setItems(ContentFormatType.values());
        // Any format other than HTML is labelled as plain text.
        wndRadioFormat.setItemLabelGenerator(format -> format == ContentFormatType.HTML
                ? "Send as Html" : "Send as text");
        binder.forField(wndRadioFormat)
                .bind(AutoresponderRuleItem::getFormat, AutoresponderRuleItem::setFormat);

        wndRadioSubject.setLabel("Subject");
        wndRadioSubject.setItems(AutoreplySubjectUseType.values());
        wndRadioSubject.setItemLabelGenerator(type -> switch (type) {
            case USE_ORIGINAL_SUBJECT -> "Use the original subject";
            case USE_ORIGINAL_WITH_PREPEND -> "Use the original subject and prepend text";
            case USE_THIS_SUBJECT -> "Use this subject";
        });
        binder.forField(wndRadioSubject)
                .bind(AutoresponderRuleItem::getSubjectUseType, AutoresponderRuleItem::setSubjectUseType);
        // Shows or hides the prepend and custom subject fields as the choice changes.
        wndRadioSubject.addValueChangeListener(e -> refreshSubjectState());

        wndTextSubjectPrepend.setWidthFull();
        binder.forField(wndTextSubjectPrepend)
                .bind(AutoresponderRuleItem::getSubjectPrepend, AutoresponderRuleItem::setSubjectPrepend);

        wndTextSubjectThis.setWidthFull();
        binder.forField(wndTextSubjectThis)
                .bind(AutoresponderRuleItem::getSubjectThis, AutoresponderRuleItem::setSubjectThis);

        wndRadioOriginal.setLabel("Original message");
        wndRadioOriginal.setItems(OriginalMessageAttachType.values());
        wndRadioOriginal.setItemLabelGenerator(type -> switch (type) {
            case DO_NOT_ATTACH_ORIGINAL -> "Do not include original message";
            case ATTACH_ORIGINAL_UNDER_REPLY -> "Include original message under auto-reply";
            case ATTACH_ORIGINAL_AS_ATTACHMENT -> "Include original message as attachment";
        });
        binder.forField(wndRadioOriginal)
                .bind(AutoresponderRuleItem::getOriginalMessageAttach, AutoresponderRuleItem::setOriginalMessageAttach);

        wndRadioSender.setLabel("Sender");
        wndRadioSender.setItems(AutoreplySenderIsFromType.values());
        // Two-way label: anything other than SENDER_IS_MESSAGE_RECIPIENT is labelled as a fixed
        // sender address.
        wndRadioSender.setItemLabelGenerator(type -> type == AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT
                ? "Auto response is from the message recipient"
                : "Auto response is always from a fixed address");
        binder.forField(wndRadioSender)
                .bind(AutoresponderRuleItem::getSenderIsFrom, AutoresponderRuleItem::setSenderIsFrom);
        // Both sender radios call refreshSenderState, which sets the visibility of both extra
        // address fields each time.
        wndRadioSender.addValueChangeListener(e -> refreshSenderState());

        wndTextSenderFromEmail.setWidthFull();
        binder.forField(wndTextSenderFromEmail)
                .bind(AutoresponderRuleItem::getSenderFromEmail, AutoresponderRuleItem::setSenderFromEmail);

        wndRadioSendSeveral.setLabel("Multiple recipients");
        wndRadioSendSeveral.setItems(AutoreplySendSeveralType.values());
        wndRadioSendSeveral.setItemLabelGenerator(type -> type == AutoreplySendSeveralType.SEND_SEVERAL
                ? "Send several auto responses (one per recipient)"
                : "Send one auto response when multiple recipients match");
        binder.forField(wndRadioSendSeveral)
                .bind(AutoresponderRuleItem::getSendSeveral, AutoresponderRuleItem::setSendSeveral);
        wndRadioSendSeveral.addValueChangeListener(e -> refreshSenderState());

        wndTextSendOneEmail.setWidthFull();
        binder.forField(wndTextSendOneEmail)
                .bind(AutoresponderRuleItem::getSendOneEmail, AutoresponderRuleItem::setSendOneEmail);
    }

    /**
     * Binds the loop-protection checkbox, the max and interval counts and the interval unit.
     */
    private void buildProtectionBindings() {
        binder.forField(wndCheckboxProtection)
                .bind(AutoresponderRuleItem::isProtectionEnabled, AutoresponderRuleItem::setProtectionEnabled);
        wndCheckboxProtection.addValueChangeListener(e -> refreshProtectionState());

        wndIntegerFieldMax.setStepButtonsVisible(true);
        wndIntegerFieldMax.setMin(1);
        // An emptied number field writes 1 into the bean instead of null, so the rule always holds
        // a count; e.g. clearing Max replies stores 1.
        binder.forField(wndIntegerFieldMax)
                .bind(AutoresponderRuleItem::getProtectionMax,
                        (AutoresponderRuleItem item, Integer value) -> item.setProtectionMax(Objects.isNull(value) ? 1 : value));

        wndIntegerFieldInterval.setStepButtonsVisible(true);
        wndIntegerFieldInterval.setMin(1);
        binder.forField(wndIntegerFieldInterval)
                .bind(AutoresponderRuleItem::getProtectionInterval,
                        (AutoresponderRuleItem item, Integer value) -> item.setProtectionInterval(Objects.isNull(value) ? 1 : value));

        // Only these four units are offered, even if IntervalUnitType has others.
        wndComboBoxPer.setItems(IntervalUnitType.MINUTE, IntervalUnitType.HOUR, IntervalUnitType.DAY, IntervalUnitType.WEEK);
        wndComboBoxPer.setItemLabelGenerator(unit -> switch (unit) {
            case MINUTE -> "Minute";
            case HOUR -> "Hour";
            case DAY -> "Day";
            case WEEK -> "Week";
            // Makes the switch total; any other unit would be labelled by its constant name.
            default -> unit.name();
        });
        binder.forField(wndComboBoxPer)
                .bind(AutoresponderRuleItem::getProtectionPer, AutoresponderRuleItem::setProtectionPer);
    }

    // ---------- Tabs ----------

    private VerticalLayout buildGeneralSection() {
        return buildTabContent(wndTextFieldName, wndTextAreaDescription, wndCheckboxActive);
    }

    /**
     * Builds the inner sheet with its five sub-tabs; each goes through addAutoReplyTab so
     * autoReplyTabContents keeps the same order as the sub-tabs.
     */
    private VerticalLayout buildAutoReplySection() {
        Span wndHint = new Span("Select an existing template or create one on the Templates page.");
        wndHint.getStyle()
                .set("color", "var(--vaadin-text-color-secondary, #6b6b76)")
                .set("font-size", "var(--aura-font-size-s, 13px)");

        wndAutoReplyTabSheet.setWidthFull();
        addAutoReplyTab("Subject", buildTabContent(wndRadioSubject, wndTextSubjectPrepend, wndTextSubjectThis));
        addAutoReplyTab("Message", buildTabContent(wndTemplateField, wndHint, wndRadioFormat, wndRadioOriginal));
        addAutoReplyTab("Sender", buildTabContent(
                wndRadioSender, wndTextSenderFromEmail, wndRadioSendSeveral, wndTextSendOneEmail));
        addAutoReplyTab("Attachments", buildAttachmentsSection());
        addAutoReplyTab("Headers", buildHeadersSection());

        VerticalLayout wndContent = new VerticalLayout(wndAutoReplyTabSheet);
        wndContent.setPadding(false);
        wndContent.setSpacing(false);
        return wndContent;
    }

    /**
     * Adds to the sheet and the lookup list together so their indices stay equal.
     */
    private void addAutoReplyTab(String label, Component content) {
        wndAutoReplyTabSheet.add(label, content);
        autoReplyTabContents.add(content);
    }

    /**
     * Grid of the rule's attachments with Add and Remove; Remove is enabled only while a row is
     * selected.
     */
    private VerticalLayout buildAttachmentsSection() {
        wndAttachmentsGrid.addColumn(entry -> entry.isStoredAttachment()
                        ? "Stored attachment" : "Server file")
                .setHeader("Type").setWidth("160px").setFlexGrow(0);
        wndAttachmentsGrid.addColumn(entry -> attachmentEntryLabel(entry))
                .setHeader("Attachment").setAutoWidth(true);
        wndAttachmentsGrid.setDataProvider(attachmentsDataProvider);
        wndAttachmentsGrid.setHeight("200px");

        Button wndButtonAdd = new Button("Add...", VaadinIcon.PLUS.create());
        Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
        wndButtonRemove.setEnabled(false);
        wndAttachmentsGrid.addSelectionListener(e -> wndButtonRemove.setEnabled(
                e.getFirstSelectedItem().isPresent()));

        wndButtonAdd.addClickListener(e -> openAttachmentDialog());
        // Removes the entry from the backing list, clears the selection, which disables Remove
        // again, and refreshes so the row disappears.
        wndButtonRemove.addClickListener(e -> wndAttachmentsGrid.getSelectedItems().stream()
                .findFirst()
                .ifPresent(entry -> {
                    attachmentEntries.remove(entry);
                    wndAttachmentsGrid.deselectAll();
                    attachmentsDataProvider.refreshAll();
                }));

        HorizontalLayout wndToolbar = new HorizontalLayout(wndButtonAdd, wndButtonRemove);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);
        return buildTabContent(wndToolbar, wndAttachmentsGrid);
    }

    /**
     * Server files are shown by their path; stored attachments are shown by name from
     * storedAttachments.
     */
    private String attachmentEntryLabel(AttachmentEntry entry) {
        if (!entry.isStoredAttachment()) {
            return entry.filePath();
        }
        // Resolve the stored-attachment id to its current name, falling back to the id if the
        // attachment is not in the loaded list.
        return storedAttachments.stream()
                .filter(item -> item.getId().equals(entry.attachmentId()))
                .map(StoredAttachmentItem::getName)
                .findFirst()
                .orElse(entry.attachmentId());
    }

    /**
     * Lets the user add either a stored attachment or a server file path; each call builds a new
     * dialog, so no state is carried from one open to the next.
     */
    private void openAttachmentDialog() {
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Add attachment");
        wndDialog.setWidth("460px");

        RadioButtonGroup<Boolean> wndRadioSource = new RadioButtonGroup<>();
        wndRadioSource.setItems(Boolean.TRUE, Boolean.FALSE);
        wndRadioSource.setItemLabelGenerator(value -> Objects.equals(value, Boolean.TRUE)
                ? "Stored attachment" : "File on the server");
        // The value is set before the listener below is added, so the path field is hidden by hand
        // further down to match this initial choice.
        wndRadioSource.setValue(Boolean.TRUE);

        ComboBox<StoredAttachmentItem> wndComboBoxStored = new ComboBox<>("Stored attachment");
        wndComboBoxStored.setWidthFull();
        wndComboBoxStored.setItems(storedAttachments);
        wndComboBoxStored.setItemLabelGenerator(StoredAttachmentItem::getName);

        TextField wndTextFieldPath = new TextField("File path on the server");
        wndTextFieldPath.setWidthFull();
        wndTextFieldPath.setPlaceholder("/opt/msh/attachments/terms.pdf");
        wndTextFieldPath.setHelperText("You can use variables, for example {message:id}.");
        wndTextFieldPath.setVisible(false);

        // Switching the source shows either the chooser or the path field, never both.
        wndRadioSource.addValueChangeListener(e -> {
            boolean stored = Boolean.TRUE.equals(wndRadioSource.getValue());
            wndComboBoxStored.setVisible(stored);
            wndTextFieldPath.setVisible(!stored);
        });

        VerticalLayout wndDialogContent = new VerticalLayout(wndRadioSource, wndComboBoxStored, wndTextFieldPath);
        wndDialogContent.setPadding(false);
        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            // Either branch returns without closing the dialog when nothing was chosen or the path
            // is blank, leaving the dialog open for another try.
            if (Boolean.TRUE.equals(wndRadioSource.getValue())) {
                StoredAttachmentItem selected = wndComboBoxStored.getValue();
                if (Objects.isNull(selected)) {
                    return;
                }
                // A stored entry carries the attachment id and an empty path; the server-file
                // branch does the reverse with the trimmed path.
                attachmentEntries.add(new AttachmentEntry(selected.getId(), ""));
            } else {
                String path = wndTextFieldPath.getValue().trim();
                if (path.isEmpty()) {
                    return;
                }
                attachmentEntries.add(new AttachmentEntry("", path));
            }
            // The provider wraps attachmentEntries, so refreshAll is what makes the new row
            // appear.
            attachmentsDataProvider.refreshAll();
            wndDialog.close();
        });
        Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.AUTORESPONDER_RULES_AUTOREPLY_ATTACHMENTS);
        wndDialog.open();
    }

    /**
     * Reloads the stored attachment list and rebuilds the grid rows from the bean's attachments,
     * keeping server files and only those stored references whose id is still listed; e.g. with
     * stored ids A and B in the bean and only A returned by the service, the grid shows A plus all
     * server files.
     */
    private void refreshAttachmentControls() {
        storedAttachments = attachmentsService.list();

        // Populate the grid from the bean, dropping any reference to a stored attachment that no
        // longer exists. Changes are written back to the bean only on save (see the Save handler).
        Set<String> knownIds = storedAttachments.stream()
                .map(StoredAttachmentItem::getId)
                .collect(Collectors.toSet());
        attachmentEntries.clear();
        // A rule with no attachment list is treated as having none.
        List<AttachmentEntry> entries = Objects.isNull(bean.getAttachments()) ? List.of() : bean.getAttachments();
        entries.stream()
                .filter(entry -> !entry.isStoredAttachment() || knownIds.contains(entry.attachmentId()))
                .forEach(attachmentEntries::add);
        attachmentsDataProvider.refreshAll();
    }

    /**
     * A copy is returned so the bean does not share attachmentEntries, which
     * refreshAttachmentControls clears on the next visit.
     */
    private List<AttachmentEntry> collectAttachments() {
        return new ArrayList<>(attachmentEntries);
    }

    // ---------- Headers ----------

    private MimeHeaderItem cloneHeader(MimeHeaderItem source) {
        // Copies name and value under a new id, used when cloning a rule.
        return new MimeHeaderItem(UUID.randomUUID().toString(), source.getName(), source.getValue());
    }

    /**
     * Seeds a new rule with two headers that mark the auto-reply as automated, and with an
     * exception on incoming messages that have an Auto-Submitted header with the present condition
     * type.
     */
    private void seedAutoSubmittedDefaults() {
        headerItems.add(new MimeHeaderItem(UUID.randomUUID().toString(), "Auto-Submitted", "auto-replied"));
        headerItems.add(new MimeHeaderItem(UUID.randomUUID().toString(), "X-Auto-Response-Suppress", "All"));
        // With the default ANY_MET exception mode, this single exception is enough to stop the
        // reply whenever it matches.
        exceptionItems.add(new PolicyRuleConditionItem(UUID.randomUUID().toString(),
                PolicyRuleConditionType.MESSAGE_HEADER,
                new MessageHeaderConditionItem("Auto-Submitted", "",
                        HeaderConditionType.present, SearchPatternType.EXACT)));
    }

    /**
     * Grid of extra headers with Add, Edit and Remove; Edit and Remove follow the selection, and a
     * double click also opens the edit dialog.
     */
    private Component buildHeadersSection() {
        Button wndButtonAdd = new Button("Add...", VaadinIcon.PLUS.create());
        wndButtonAdd.addClickListener(e -> openHeaderDialog(null));

        Button wndButtonEdit = new Button("Edit...", VaadinIcon.EDIT.create());
        wndButtonEdit.setEnabled(false);
        wndButtonEdit.addClickListener(e -> wndHeadersGrid.getSelectedItems().stream()
                .findFirst()
                .ifPresent(this::openHeaderDialog));

        Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
        wndButtonRemove.setEnabled(false);
        wndButtonRemove.addClickListener(e -> wndHeadersGrid.getSelectedItems().stream()
                .findFirst()
                .ifPresent(item -> {
                    headerItems.remove(item);
                    wndHeadersGrid.deselectAll();
                    headerDataProvider.refreshAll();
                }));

        wndHeadersGrid.addColumn(MimeHeaderItem::getName).setHeader("Name").setAutoWidth(true);
        wndHeadersGrid.addColumn(MimeHeaderItem::getValue).setHeader("Value").setAutoWidth(true);
        wndHeadersGrid.setDataProvider(headerDataProvider);
        wndHeadersGrid.setHeight("160px");
        wndHeadersGrid.addItemDoubleClickListener(e -> openHeaderDialog(e.getItem()));
        wndHeadersGrid.addSelectionListener(e -> {
            boolean hasSelection = e.getFirstSelectedItem().isPresent();
            wndButtonEdit.setEnabled(hasSelection);
            wndButtonRemove.setEnabled(hasSelection);
        });

        HorizontalLayout wndToolbar = new HorizontalLayout(wndButtonAdd, wndButtonEdit, wndButtonRemove);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);

        Span wndHint = new Span("Headers added to the auto-reply. \"Auto-Submitted\" and "
                + "\"X-Auto-Response-Suppress\" mark the message as automated to prevent mail loops.");
        wndHint.getStyle()
                .set("color", "var(--vaadin-text-color-secondary, #6b6b76)")
                .set("font-size", "var(--aura-font-size-s, 13px)");

        return buildTabContent(wndToolbar, wndHeadersGrid, wndHint);
    }

    /**
     * A null argument opens an empty Add dialog; otherwise the dialog edits that header object in
     * place when OK is pressed.
     */
    private void openHeaderDialog(MimeHeaderItem existing) {
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle(Objects.isNull(existing) ? "Add header" : "Edit header");
        wndDialog.setWidth("420px");

        TextField wndName = new TextField("Header name");
        wndName.setWidthFull();
        TextField wndValue = new TextField("Header value");
        wndValue.setWidthFull();
        if (Objects.nonNull(existing)) {
            wndName.setValue(existing.getName());
            // A null value is shown as an empty string, since a TextField does not accept null as
            // its value.
            wndValue.setValue(Objects.isNull(existing.getValue()) ? "" : existing.getValue());
        }

        VerticalLayout wndContent = new VerticalLayout(wndName, wndValue);
        wndContent.setPadding(false);
        wndContent.setSpacing(false);
        wndDialog.add(wndContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            String name = wndName.getValue();
            // A blank name marks the field invalid and keeps the dialog open; nothing is changed
            // in the list.
            if (Objects.isNull(name) || name.isBlank()) {
                wndName.setInvalid(true);
                wndName.setErrorMessage("Header name is required");
                return;
            }
            if (Objects.isNull(existing)) {
                // The name is trimmed while the value is stored exactly as typed.
                headerItems.add(new MimeHeaderItem(
                        UUID.randomUUID().toString(), name.trim(), wndValue.getValue()));
            } else {
                // Edits change the object that is already in headerItems, so only a refresh is
                // needed to show them.
                existing.setName(name.trim());
                existing.setValue(wndValue.getValue());
            }
            headerDataProvider.refreshAll();
            wndDialog.close();
        });
        Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.AUTORESPONDER_RULES_AUTOREPLY_HEADERS);
        wndDialog.open();
    }

    /**
     * Puts the checkbox above the max/interval/unit row; refreshProtectionState enables the row
     * only while the checkbox is set.
     */
    private VerticalLayout buildProtectionSection() {
        HorizontalLayout wndRow = new HorizontalLayout(
                wndIntegerFieldMax, wndIntegerFieldInterval, wndComboBoxPer);
        wndRow.setAlignItems(FlexComponent.Alignment.END);

        Span wndHint = new Span("Limits how often an auto reply is sent to the same recipient.");
        wndHint.getStyle()
                .set("color", "var(--vaadin-text-color-secondary, #6b6b76)")
                .set("font-size", "var(--aura-font-size-s, 13px)");

        return buildTabContent(wndCheckboxProtection, wndRow, wndHint);
    }

    // ---------- Visibility ----------

    private void refreshSubjectState() {
        // A null choice matches neither case, so both extra subject fields are hidden.
        AutoreplySubjectUseType type = wndRadioSubject.getValue();
        wndTextSubjectPrepend.setVisible(type == AutoreplySubjectUseType.USE_ORIGINAL_WITH_PREPEND);
        // E.g. USE_ORIGINAL_SUBJECT hides both fields, USE_ORIGINAL_WITH_PREPEND shows only the
        // prepend text, and USE_THIS_SUBJECT shows only the subject.
        wndTextSubjectThis.setVisible(type == AutoreplySubjectUseType.USE_THIS_SUBJECT);
    }

    private void refreshSenderState() {
        // The two radios are independent: each one decides the visibility of its own address
        // field.
        wndTextSenderFromEmail.setVisible(
                wndRadioSender.getValue() == AutoreplySenderIsFromType.SENDER_IS_FIXED);
        wndTextSendOneEmail.setVisible(
                wndRadioSendSeveral.getValue() == AutoreplySendSeveralType.SEND_ONE);
    }

    private void refreshProtectionState() {
        // A null checkbox value counts as unchecked; disabled fields keep their values and are
        // still saved with the bean.
        boolean enabled = Boolean.TRUE.equals(wndCheckboxProtection.getValue());
        wndIntegerFieldMax.setEnabled(enabled);
        wndIntegerFieldInterval.setEnabled(enabled);
        wndComboBoxPer.setEnabled(enabled);
    }

    // ---------- Conditions and exceptions ----------

    private Component buildConditionListSection(String columnHeader,
                                                List<PolicyRuleConditionItem> items,
                                                ListDataProvider<PolicyRuleConditionItem> dataProvider,
                                                Grid<PolicyRuleConditionItem> grid,
                                                RadioButtonGroup<ConditionMatchMode> radioGroup) {
        MenuBar wndMenuBarAdd = new MenuBar();
        MenuItem wndMenuItemAdd = wndMenuBarAdd.addItem("Add");
        // Each tab gets its own Add menu whose entries append to this section's list.
        populateConditionsMenu(wndMenuItemAdd.getSubMenu(), items, dataProvider);

        Button wndButtonEdit = new Button("Edit...", VaadinIcon.EDIT.create());
        Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
        Button wndButtonMoveUp = new Button("Move Up", VaadinIcon.ARROW_UP.create());
        Button wndButtonMoveDown = new Button("Move Down", VaadinIcon.ARROW_DOWN.create());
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
                // Move buttons follow the selected row's position; e.g. with three items,
                // selecting index 0 enables only Move Down, index 2 only Move Up, and index 1
                // both.
                int idx = items.indexOf(selected.get());
                wndButtonMoveUp.setEnabled(idx > 0);
                wndButtonMoveDown.setEnabled(idx < items.size() - 1);
            } else {
                wndButtonMoveUp.setEnabled(false);
                wndButtonMoveDown.setEnabled(false);
            }
        });
        // Hands the same grid, provider, list and move buttons to MoveButtons.followListChanges.
        MoveButtons.followListChanges(grid, dataProvider, items, wndButtonMoveUp, wndButtonMoveDown);

        wndButtonEdit.addClickListener(e -> grid.getSelectedItems().stream()
                .findFirst().ifPresent(item -> editCondition(item, dataProvider)));
        wndButtonRemove.addClickListener(e -> grid.getSelectedItems().stream()
                .findFirst().ifPresent(item -> {
                    items.remove(item);
                    grid.deselectAll();
                    dataProvider.refreshAll();
                }));
        wndButtonMoveUp.addClickListener(e -> grid.getSelectedItems().stream()
                .findFirst().ifPresent(item -> {
                    int idx = items.indexOf(item);
                    if (idx > 0) {
                        // Swaps in place, e.g. [A, B, C] with B selected becomes [B, A, C]; the
                        // order of the list is the order sent to the service on Save.
                        Collections.swap(items, idx, idx - 1);
                        dataProvider.refreshAll();
                        // Selects the moved item again so it stays highlighted at its new
                        // position.
                        grid.select(item);
                    }
                }));
        wndButtonMoveDown.addClickListener(e -> grid.getSelectedItems().stream()
                .findFirst().ifPresent(item -> {
                    int idx = items.indexOf(item);
                    if (idx < items.size() - 1) {
                        Collections.swap(items, idx, idx + 1);
                        dataProvider.refreshAll();
                        grid.select(item);
                    }
                }));

        grid.addColumn(PolicyRuleConditionItem::getDisplayName).setHeader(columnHeader).setAutoWidth(true);
        grid.setDataProvider(dataProvider);
        grid.setHeight("200px");
        grid.addItemDoubleClickListener(e -> editCondition(e.getItem(), dataProvider));

        HorizontalLayout wndToolbar = new HorizontalLayout(wndMenuBarAdd, wndButtonEdit,
                wndButtonRemove, wndButtonMoveUp, wndButtonMoveDown);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);

        // The match mode radio sits under the grid, so the rule's ALL_MET/ANY_MET choice is edited
        // on the same tab as its list.
        return buildTabContent(wndToolbar, grid, radioGroup);
    }

    // Build the Add menu from the shared condition registry. Conditions are grouped into submenus
    // (Message / Attachments) by category; top-level conditions go straight under the root.
    private void populateConditionsMenu(SubMenu rootSubMenu,
                                        List<PolicyRuleConditionItem> items,
                                        ListDataProvider<PolicyRuleConditionItem> dataProvider) {
        // Created lazily on the first handler of their category, so a category with no offered
        // handlers adds no submenu and submenus appear in the order the registry lists their first
        // handler.
        SubMenu messageSubMenu = null;
        SubMenu attachmentsSubMenu = null;

        // Registry handlers whose type is in NOT_OFFERED get no menu entry, though existing items
        // of those types can still be edited through editCondition.
        List<PolicyRuleConditionHandler> offered = conditionRegistry.all().stream()
                .filter(handler -> !NOT_OFFERED.contains(handler.conditionType()))
                .toList();
        for (PolicyRuleConditionHandler handler : offered) {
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
                default -> target = rootSubMenu;
            }
            // Opens the handler's dialog with null data for a new condition; its callback appends
            // a new item with a fresh id and refreshes the grid.
            target.addItem(conditionMenuLabel(handler), e -> handler.openDialog(ZrRuleDocs.AUTORESPONDER, null,
                    newData -> {
                        items.add(new PolicyRuleConditionItem(
                                UUID.randomUUID().toString(), handler.conditionType(), newData));
                        dataProvider.refreshAll();
                    }));
        }
    }

    /**
     * Opens the registry handler for the item's type with its current data; if the registry has no
     * handler for that type, nothing happens.
     */
    private void editCondition(PolicyRuleConditionItem item,
                               ListDataProvider<PolicyRuleConditionItem> dataProvider) {
        conditionRegistry.get(item.getConditionType()).ifPresent(handler ->
                handler.openDialog(ZrRuleDocs.AUTORESPONDER, item.getData(), newData -> {
                    // Replaces the data on the existing item, keeping its id and position in the
                    // list.
                    item.setData(newData);
                    dataProvider.refreshAll();
                }));
    }

    // ---------- Scheduler ----------

    private Component buildScheduleSection() {
        // Binds the always-on flag and time zone and builds the entry grid; the list controls are
        // enabled only in custom schedule mode.
        wndRadioScheduleMode.setLabel("Schedule");
        wndRadioScheduleMode.setItems(Boolean.TRUE, Boolean.FALSE);
        wndRadioScheduleMode.setItemLabelGenerator(value -> Objects.equals(value, Boolean.TRUE)
                ? "Always on" : "Custom schedule");
        binder.forField(wndRadioScheduleMode)
                .bind(AutoresponderRuleItem::isAlwaysOn, AutoresponderRuleItem::setAlwaysOn);
        wndRadioScheduleMode.addValueChangeListener(e -> refreshScheduleControlsState());

        // Kept in fields rather than locals because refreshScheduleControlsState also needs them
        // outside this method.
        wndButtonScheduleAdd = new Button("Add", VaadinIcon.PLUS.create());
        wndButtonScheduleEdit = new Button("Edit...", VaadinIcon.EDIT.create());
        wndButtonScheduleRemove = new Button("Remove", VaadinIcon.TRASH.create());
        wndButtonScheduleEdit.setEnabled(false);
        wndButtonScheduleRemove.setEnabled(false);

        wndButtonScheduleAdd.addClickListener(e -> openScheduleEntryDialog(null));
        wndButtonScheduleEdit.addClickListener(e -> wndScheduleGrid.getSelectedItems().stream()
                .findFirst()
                .ifPresent(this::openScheduleEntryDialog));
        wndButtonScheduleRemove.addClickListener(e -> wndScheduleGrid.getSelectedItems().stream()
                .findFirst()
                .ifPresent(item -> {
                    scheduleEntries.remove(item);
                    wndScheduleGrid.deselectAll();
                    scheduleDataProvider.refreshAll();
                    // The selection was cleared, so Edit and Remove are disabled again here.
                    refreshScheduleControlsState();
                }));

        wndScheduleGrid.addColumn(PolicyRuleScheduleEntryItem::getDisplayName)
                .setHeader("Time range").setAutoWidth(true);
        wndScheduleGrid.setDataProvider(scheduleDataProvider);
        wndScheduleGrid.setHeight("200px");
        wndScheduleGrid.addItemDoubleClickListener(e -> openScheduleEntryDialog(e.getItem()));
        // Selection changes re-run the state check so Edit and Remove need both a custom schedule
        // and a selected row.
        wndScheduleGrid.addSelectionListener(e -> refreshScheduleControlsState());

        // A TreeSet sorts the zone ids alphabetically for the combo box.
        TreeSet<String> zoneIds = new TreeSet<>(ZoneId.getAvailableZoneIds());
        wndComboBoxTimeZone.setItems(zoneIds);
        wndComboBoxTimeZone.setWidth("320px");
        binder.forField(wndComboBoxTimeZone)
                .bind(AutoresponderRuleItem::getTimeZone, AutoresponderRuleItem::setTimeZone);

        HorizontalLayout wndToolbar = new HorizontalLayout(
                wndButtonScheduleAdd, wndButtonScheduleEdit, wndButtonScheduleRemove);
        wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);

        HorizontalLayout wndTimeZoneRow = new HorizontalLayout(wndComboBoxTimeZone);
        wndTimeZoneRow.setAlignItems(FlexComponent.Alignment.END);

        return buildTabContent(wndRadioScheduleMode, wndToolbar, wndScheduleGrid, wndTimeZoneRow);
    }

    private void refreshScheduleControlsState() {
        // Only an explicit FALSE counts as custom; a null value leaves the schedule controls
        // disabled.
        boolean custom = Boolean.FALSE.equals(wndRadioScheduleMode.getValue());
        if (Objects.nonNull(wndButtonScheduleAdd)) {
            wndButtonScheduleAdd.setEnabled(custom);
        }
        wndScheduleGrid.setEnabled(custom);
        wndComboBoxTimeZone.setEnabled(custom);

        boolean hasSelection = !wndScheduleGrid.getSelectedItems().isEmpty();
        if (Objects.nonNull(wndButtonScheduleEdit)) {
            // E.g. custom mode with no row selected enables Add but leaves Edit and Remove
            // disabled.
            wndButtonScheduleEdit.setEnabled(custom && hasSelection);
        }
        if (Objects.nonNull(wndButtonScheduleRemove)) {
            wndButtonScheduleRemove.setEnabled(custom && hasSelection);
        }
    }

    /**
     * A null entry adds a new one; for an existing entry nothing is added here, so the list keeps
     * the same object and only the grid is refreshed.
     */
    private void openScheduleEntryDialog(PolicyRuleScheduleEntryItem existing) {
        ScheduleEntryDialog.open(ZrRuleDocs.AUTORESPONDER, existing, saved -> {
            if (Objects.isNull(existing)) {
                scheduleEntries.add(saved);
            }
            scheduleDataProvider.refreshAll();
            refreshScheduleControlsState();
        });
    }

    // ---------- Helpers ----------

    private VerticalLayout buildTabContent(Component... components) {
        VerticalLayout content = new VerticalLayout(components);
        content.setPadding(true);
        content.setSpacing(true);
        return content;
    }

    /**
     * Adds to the sheet and to tabContents together, which keeps their indices equal.
     */
    private void addTab(String label, Component content) {
        wndTabSheet.add(label, content);
        tabContents.add(content);
    }

    /**
     * Selects the main or Auto Reply tab that contains the given component. Walks up the component
     * hierarchy and matches each ancestor against the known tab contents, so it works regardless of
     * how deeply the invalid field is nested.
     */
    private void selectTabContaining(Component field) {
        // Walks from the invalid field up through its parents. A field on an Auto Reply sub-tab
        // first reaches its sub-tab content, which selects that sub-tab. A sub-tab's content has no
        // parent until it was shown, so the walk goes on from the Auto Reply tab sheet, whose parent
        // is the Auto Reply section in tabContents; that selects the outer tab and stops. If no
        // ancestor matches, no tab changes.
        for (Component current = field; Objects.nonNull(current); current = current.getParent().orElse(null)) {
            int innerIndex = autoReplyTabContents.indexOf(current);
            if (innerIndex >= 0) {
                // a nested Auto Reply sub-tab, so select the sub-tab and then the Auto Reply tab
                wndAutoReplyTabSheet.setSelectedIndex(innerIndex);
                current = wndAutoReplyTabSheet;
            }
            // E.g. an empty Rule Name field has the General content as its parent, found at index
            // 0, so tab 0 is selected; an empty template field first selects the Message sub-tab
            // and then the Auto Reply tab at index 1.
            int index = tabContents.indexOf(current);
            if (index >= 0) {
                wndTabSheet.setSelectedIndex(index);
                return;
            }
        }
    }

    /**
     * Used both after a successful Save and by Cancel.
     */
    private void navigateBack() {
        UI.getCurrent().navigate(AutoresponderRulesView.class);
    }
}
