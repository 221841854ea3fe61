/*
 * Builds the editing dialog for a policy condition that compares how many messages a sender sent
 * within a time interval, and turns its inputs into a MessageCountBasedOnSenderConditionItem
 * passed to the caller's save callback. The Spring-managed handler passes the repository and
 * ObjectMapper to its JsonPayloadConditionHandler base and keeps three attribute services that
 * fill and pre-select the user, group and domain pickers. openDialog seeds every field from an
 * existing item when one is given and shows only the inputs for the chosen match mode. On OK it
 * validates the active mode's input, then the comparison, count and interval, before calling
 * onSave and closing. Static helpers build the picker labels and the UserMatch, GroupMatch and
 * DomainMatch values stored in the sender.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.ComparisonType;
import msh.app.lib.MatchByType;
import msh.app.lib.req.desc.DomainMatch;
import msh.app.lib.req.desc.GroupMatch;
import msh.app.lib.req.desc.UserMatch;
import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.UserAttributes;
import msh.lib.base.IntervalUnitType;
import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.conditions.MessageCountBasedOnSenderConditionItem;
import msh.zr.store.rules.conditions.MessageSenderConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;
import msh.zr.web.service.DomainAttributesService;
import msh.zr.web.service.GroupAttributesService;
import msh.zr.web.service.UserAttributesService;

import org.springframework.stereotype.Component;

/**
 * UI handler for the {@link PolicyRuleConditionType#MESSAGE_COUNT_BASED_ON_SENDER}
 * condition type. Captures the "threshold" comparison (e.g. &ge; 10
 * messages per hour from a sender) plus a nested
 * {@link MessageSenderConditionItem} that picks the sender via one of
 * four match modes -- email address (with a {@link SearchPatternType}),
 * a {@link UserMatch}, a {@link GroupMatch}, or a {@link DomainMatch}.
 */
@Component
public class MessageCountBasedOnSenderConditionHandler
        extends JsonPayloadConditionHandler<MessageCountBasedOnSenderConditionItem> {

    /** Ordered set of selectable interval units, smallest to largest. */
    private static final List<IntervalUnitType> INTERVAL_UNITS = List.of(
            IntervalUnitType.MINUTE,
            IntervalUnitType.HOUR,
            IntervalUnitType.DAY,
            IntervalUnitType.WEEK,
            IntervalUnitType.MONTH);

    /**
     * Used only inside openDialog, both to list every selectable entry and to look up the stored
     * selection by id when editing.
     */
    private final UserAttributesService userAttributesService;
    private final GroupAttributesService groupAttributesService;
    private final DomainAttributesService domainAttributesService;

    /**
     * The repository and ObjectMapper go straight to the base class; the three services are kept
     * for building the pickers.
     */
    public MessageCountBasedOnSenderConditionHandler(
            PolicyRuleConditionDetailsRepository repository,
            ObjectMapper objectMapper,
            UserAttributesService userAttributesService,
            GroupAttributesService groupAttributesService,
            DomainAttributesService domainAttributesService) {
        super(repository, objectMapper);
        this.userAttributesService = userAttributesService;
        this.groupAttributesService = groupAttributesService;
        this.domainAttributesService = domainAttributesService;
    }

    /**
     * Binds this handler to the MESSAGE_COUNT_BASED_ON_SENDER condition type.
     */
    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.MESSAGE_COUNT_BASED_ON_SENDER;
    }

    @Override
    public String menuLabel() {
        return "Message count based on sender";
    }

    @Override
    protected Class<MessageCountBasedOnSenderConditionItem> dataClass() {
        return MessageCountBasedOnSenderConditionItem.class;
    }

    /**
     * Opens a single dialog that owns the threshold + nested
     * sender. The match-mode radio (Email / User / Group / Domain)
     * controls which input(s) are shown -- only one mode is active
     * at a time.
     *
     * <p>The online-help link for
     * {@link ZrRulePage#CONDITION_MESSAGE_COUNT_BASED_ON_SENDER}
     * is added to the dialog.
     */
    @Override
    public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing,
            Consumer<PolicyRuleConditionData> onSave) {
        // Anything that is not a MessageCountBasedOnSenderConditionItem, including null, is
        // treated as a fresh add, so every field below falls back to its default.
        MessageCountBasedOnSenderConditionItem existingItem = existing instanceof MessageCountBasedOnSenderConditionItem m
                ? m
                : null;
        // Null both for a fresh add and for an item saved without a sender; each sender-derived
        // field below checks this before reading from it.
        MessageSenderConditionItem existingSender =
                Objects.isNull(existingItem) ? null : existingItem.sender();

        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Message count based on sender");
        wndDialog.setWidth("560px");

        // Match-by picker -- controls which sub-field is visible.
        var wndRadioMatchBy = new RadioButtonGroup<MatchByType>();
        wndRadioMatchBy.setLabel("Sender match by");
        wndRadioMatchBy.setItems(MatchByType.EMAIL, MatchByType.USER, MatchByType.GROUP,
                MatchByType.DOMAIN);
        wndRadioMatchBy.setItemLabelGenerator(MessageCountBasedOnSenderConditionHandler::matchByLabel);
        // Falls back to EMAIL when there is no sender or the sender has no mode, so the radio
        // always starts with a value.
        wndRadioMatchBy.setValue(Objects.isNull(existingSender) || Objects.isNull(existingSender.matchByType())
                ? MatchByType.EMAIL
                : existingSender.matchByType());

        // Email + SearchPatternType (only meaningful for EMAIL match-by).
        var wndTextFieldEmail = new TextField("Email address");
        wndTextFieldEmail.setWidthFull();
        wndTextFieldEmail.setHelperText("Separate multiple addresses or patterns with ; (no spaces)");
        // An absent stored address becomes an empty string rather than null in the text field.
        wndTextFieldEmail.setValue(Objects.isNull(existingSender) || Objects.isNull(existingSender.emailAddress())
                ? ""
                : existingSender.emailAddress());

        var wndRadioSearchPattern = new RadioButtonGroup<SearchPatternType>();
        wndRadioSearchPattern.setLabel("Match using");
        wndRadioSearchPattern.setItems(SearchPatternType.values());
        wndRadioSearchPattern.setItemLabelGenerator(SearchPatternType::toStringDisplayable);
        // EXACT is the default pattern when nothing is stored.
        wndRadioSearchPattern.setValue(Objects.isNull(existingSender) || Objects.isNull(existingSender.searchPatternType())
                ? SearchPatternType.EXACT
                : existingSender.searchPatternType());

        // User picker.
        var wndComboUser = new ComboBox<UserAttributes>("User");
        wndComboUser.setWidthFull();
        // The full list is loaded once when the dialog opens. The stored UserMatch only carries an
        // id, so the matching UserAttributes is fetched by that id. If it no longer exists, the
        // combo stays empty and OK in USER mode is rejected until a user is picked again.
        wndComboUser.setItems(userAttributesService.list());
        wndComboUser.setItemLabelGenerator(MessageCountBasedOnSenderConditionHandler::userLabel);
        if (Objects.nonNull(existingSender) && Objects.nonNull(existingSender.userMatch())) {
            // Pre-selects the stored user only when the stored sender actually has a user match.
            wndComboUser.setValue(userAttributesService.findById(existingSender.userMatch().id())
                    .orElse(null));
        }

        // Group picker.
        var wndComboGroup = new ComboBox<GroupAttributes>("Group");
        wndComboGroup.setWidthFull();
        wndComboGroup.setItems(groupAttributesService.list());
        wndComboGroup.setItemLabelGenerator(MessageCountBasedOnSenderConditionHandler::groupLabel);
        if (Objects.nonNull(existingSender) && Objects.nonNull(existingSender.groupMatch())) {
            // Same lookup as for the user: the stored group id is resolved back to a
            // GroupAttributes, or left empty if it is not found.
            wndComboGroup.setValue(groupAttributesService.findById(existingSender.groupMatch().id())
                    .orElse(null));
        }

        // Domain picker.
        var wndComboDomain = new ComboBox<DomainAttributes>("Domain");
        wndComboDomain.setWidthFull();
        wndComboDomain.setItems(domainAttributesService.list());
        wndComboDomain.setItemLabelGenerator(DomainAttributes::name);
        if (Objects.nonNull(existingSender) && Objects.nonNull(existingSender.domainMatch())) {
            // Same lookup for the domain; a missing domain leaves the picker empty.
            wndComboDomain.setValue(domainAttributesService.findById(existingSender.domainMatch().id())
                    .orElse(null));
        }

        // Comparison type + numeric message count threshold.
        var wndComboBoxCompare = new ComboBox<ComparisonType>("Comparison");
        wndComboBoxCompare.setWidthFull();
        wndComboBoxCompare.setItems(ComparisonType.values());
        wndComboBoxCompare.setItemLabelGenerator(ComparisonType::toStringFull);
        // Defaults to GE, so a new condition reads as "at least Count messages".
        wndComboBoxCompare.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.compareType())
                ? ComparisonType.GE
                : existingItem.compareType());

        var wndIntegerFieldCount = new IntegerField("Count");
        wndIntegerFieldCount.setWidthFull();
        wndIntegerFieldCount.setMin(0);
        wndIntegerFieldCount.setStepButtonsVisible(true);
        // A new condition starts at 10; an existing one shows its stored count unchanged.
        wndIntegerFieldCount.setValue(Objects.isNull(existingItem) ? 10 : existingItem.messageCount());

        // Interval unit.
        var wndComboBoxInterval = new ComboBox<IntervalUnitType>("Interval");
        wndComboBoxInterval.setWidthFull();
        // Only the five units in INTERVAL_UNITS can be chosen, even if IntervalUnitType defines
        // more. The default is HOUR.
        wndComboBoxInterval.setItems(INTERVAL_UNITS);
        wndComboBoxInterval.setItemLabelGenerator(IntervalUnitType::toString);
        wndComboBoxInterval.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.intervalUnit())
                ? IntervalUnitType.HOUR
                : existingItem.intervalUnit());

        // Visibility logic: the four sub-field bundles toggle on
        // the match-by radio change so the user sees only the inputs
        // that are meaningful for their pick.
        Runnable refreshVisibility = () -> {
            MatchByType mode = wndRadioMatchBy.getValue();
            wndTextFieldEmail.setVisible(mode == MatchByType.EMAIL);
            wndRadioSearchPattern.setVisible(mode == MatchByType.EMAIL);
            wndComboUser.setVisible(mode == MatchByType.USER);
            wndComboGroup.setVisible(mode == MatchByType.GROUP);
            wndComboDomain.setVisible(mode == MatchByType.DOMAIN);
        };
        // Run once before the listener is attached, so the initial layout already matches the
        // seeded mode, not just later changes.
        refreshVisibility.run();
        wndRadioMatchBy.addValueChangeListener(e -> refreshVisibility.run());

        // Trailing spacer.
        var emptyField = new Span();
        // A non-breaking space gives the spacer a line of height; an empty span would collapse.
        emptyField.setText("\u00a0");

        var wndDialogContent = new VerticalLayout(
                wndRadioMatchBy,
                wndTextFieldEmail, wndRadioSearchPattern,
                wndComboUser, wndComboGroup, wndComboDomain,
                wndComboBoxCompare, wndIntegerFieldCount, wndComboBoxInterval,
                emptyField);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        // Save — assemble a sender for the active mode, then
        // validate the comparison, count and interval.
        var wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Checks run in order: the active mode's input, then comparison, count and interval. The
        // first failure marks its field invalid and returns with the dialog still open; onSave is
        // reached only when every check passes. For example, USER mode with no user chosen shows
        // "Select a user" and saves nothing.
        wndButtonOk.addClickListener(e -> {
                    MessageSenderConditionItem sender;
                    switch (wndRadioMatchBy.getValue()) {
                        case EMAIL -> {
                            String email = wndTextFieldEmail.getValue();
                            if (Objects.isNull(email) || email.isBlank()) {
                                wndTextFieldEmail.setInvalid(true);
                                wndTextFieldEmail.setErrorMessage("Email address is required");
                                return;
                            }
                            // Each sender fills only the slots for its own mode and leaves the
                            // rest null. The email text is trimmed, and the search pattern is
                            // taken as-is from its radio.
                            sender = new MessageSenderConditionItem(
                                    MatchByType.EMAIL,
                                    email.trim(),
                                    wndRadioSearchPattern.getValue(),
                                    null, null, null);
                        }
                        case USER -> {
                            UserAttributes user = wndComboUser.getValue();
                            if (Objects.isNull(user)) {
                                wndComboUser.setInvalid(true);
                                wndComboUser.setErrorMessage("Select a user");
                                return;
                            }
                            // A user sender carries only the UserMatch built from the chosen
                            // entry; the email and pattern slots stay null.
                            sender = new MessageSenderConditionItem(
                                    MatchByType.USER, null, null,
                                    toUserMatch(user), null, null);
                        }
                        case GROUP -> {
                            GroupAttributes group = wndComboGroup.getValue();
                            if (Objects.isNull(group)) {
                                wndComboGroup.setInvalid(true);
                                wndComboGroup.setErrorMessage("Select a group");
                                return;
                            }
                            sender = new MessageSenderConditionItem(
                                    MatchByType.GROUP, null, null, null,
                                    toGroupMatch(group), null);
                        }
                        case DOMAIN -> {
                            DomainAttributes domain = wndComboDomain.getValue();
                            if (Objects.isNull(domain)) {
                                wndComboDomain.setInvalid(true);
                                wndComboDomain.setErrorMessage("Select a domain");
                                return;
                            }
                            sender = new MessageSenderConditionItem(
                                    MatchByType.DOMAIN, null, null, null, null,
                                    toDomainMatch(domain));
                        }
                        // Any other MatchByType value, such as GROUP_ADDRESS, leaves without
                        // saving or feedback.
                        default -> {
                            // Group-address mode is not offered here.
                            return;
                        }
                    }
                    ComparisonType compare = wndComboBoxCompare.getValue();
                    if (Objects.isNull(compare)) {
                        wndComboBoxCompare.setInvalid(true);
                        wndComboBoxCompare.setErrorMessage("Select a comparison");
                        return;
                    }
                    Integer count = wndIntegerFieldCount.getValue();
                    // Rejects an empty field as well as a negative number, enforcing the same
                    // lower bound as setMin(0) at save time.
                    if (Objects.isNull(count) || count < 0) {
                        wndIntegerFieldCount.setInvalid(true);
                        wndIntegerFieldCount.setErrorMessage("Count must be zero or greater");
                        return;
                    }
                    IntervalUnitType interval = wndComboBoxInterval.getValue();
                    if (Objects.isNull(interval)) {
                        wndComboBoxInterval.setInvalid(true);
                        wndComboBoxInterval.setErrorMessage("Select an interval");
                        return;
                    }
                    // The dialog closes only after onSave has received the new item.
                    onSave.accept(new MessageCountBasedOnSenderConditionItem(
                            compare, count, interval, sender));
                    wndDialog.close();
                });
        // Cancel closes without calling onSave, so the caller's existing condition is left
        // untouched.
        var wndButtonCancel = new Button("Cancel",
                e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

        // Online-help link for this condition type.
        OnlineHelpLinks.addToDialog(wndDialog, rule,
                ZrRulePage.CONDITION_MESSAGE_COUNT_BASED_ON_SENDER);

        // Opening comes last, after the content, footer buttons and help link are all in place.
        wndDialog.open();
    }

    /** Human-friendly radio label for each match-by mode. */
    private static String matchByLabel(MatchByType type) {
        // The switch has no default, so it must cover every MatchByType constant; adding one means
        // adding a label here. GROUP_ADDRESS is labelled here even though the dialog's radio does
        // not offer it.
        return switch (type) {
            case EMAIL -> "Email address";
            case USER -> "User";
            case GROUP -> "In Group";
            case GROUP_ADDRESS -> "Group";
            case DOMAIN -> "In Domain";
        };
    }

    /**
     * Combo-box label for User attributes: prefer display name, then
     * first + last name, fall back to email.
     */
    private static String userLabel(UserAttributes user) {
        // Uses the display name if it is present and non-blank. Otherwise it joins first and last
        // name with null treated as empty, then trims. For example, a blank display name, first
        // name "Ann" and null last name give "Ann " trimmed to "Ann"; with email "e" the label is
        // "Ann <e>". With both names null the join is " ", which trims to empty, so the label is
        // the email alone.
        String display = Objects.isNull(user.displayName()) || user.displayName().isBlank()
                ? trim((Objects.isNull(user.firstName()) ? "" : user.firstName())
                        + " "
                        + (Objects.isNull(user.lastName()) ? "" : user.lastName()))
                : user.displayName();
        String email = Objects.isNull(user.email()) ? "" : user.email();
        if (display.isBlank()) {
            return email;
        }
        return display + (email.isBlank() ? "" : " <" + email + ">");
    }

    /** Combo-box label for Group attributes: "name <email>". */
    private static String groupLabel(GroupAttributes group) {
        // Null name or email become empty strings. A blank name returns just the email, which may
        // itself be empty; otherwise the email is appended in angle brackets only when present.
        String name = Objects.isNull(group.name()) ? "" : group.name();
        String email = Objects.isNull(group.email()) ? "" : group.email();
        if (name.isBlank()) return email;
        return name + (email.isBlank() ? "" : " <" + email + ">");
    }

    /**
     * The id is passed through unchanged, since openDialog later resolves the stored match by that
     * id. A null email or display name is stored as an empty string.
     */
    private static UserMatch toUserMatch(UserAttributes user) {
        return new UserMatch(
                user.id(),
                Objects.isNull(user.email()) ? "" : user.email(),
                Objects.isNull(user.displayName()) ? "" : user.displayName());
    }

    /**
     * Same shape as toUserMatch: the id is kept for the later findById lookup, and a null email or
     * name becomes "".
     */
    private static GroupMatch toGroupMatch(GroupAttributes group) {
        return new GroupMatch(
                group.id(),
                Objects.isNull(group.email()) ? "" : group.email(),
                Objects.isNull(group.name()) ? "" : group.name());
    }

    /**
     * Keeps the domain id for the edit-time lookup and stores a null name as "".
     */
    private static DomainMatch toDomainMatch(DomainAttributes domain) {
        return new DomainMatch(
                domain.id(),
                Objects.isNull(domain.name()) ? "" : domain.name());
    }

    /** Null-safe trim for label composition. */
    private static String trim(String value) {
        // Returns "" for null so label joins never produce the text "null".
        return Objects.isNull(value) ? "" : value.trim();
    }
}
