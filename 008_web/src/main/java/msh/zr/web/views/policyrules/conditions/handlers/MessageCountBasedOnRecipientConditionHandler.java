/*
 * Builds and validates the Vaadin dialog for a condition that compares a count of messages over a
 * time unit, limited to messages whose recipients match an email pattern, a user, a group or a
 * domain. openDialog fills each field from an existing item or a default, and shows only the
 * picker for the chosen match mode. On OK it checks the fields in order, stopping at the first
 * problem, then hands a new item to the caller's callback and closes. Storage, loading and
 * deletion come from the JSON payload base class, keyed by MESSAGE_COUNT_BASED_ON_RECIPIENT.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.ComparisonType;
import msh.app.lib.MatchByType;
import msh.app.lib.ParticipantType;
import msh.app.lib.req.desc.DomainMatch;
import msh.app.lib.req.desc.GroupMatch;
import msh.app.lib.req.desc.UserMatch;
import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.UserAttributes;
import msh.lib.base.IntervalUnitType;
import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.conditions.MessageCountBasedOnRecipientConditionItem;
import msh.zr.store.rules.conditions.MessageRecipientConditionItem;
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
 * Edits the {@code MESSAGE_COUNT_BASED_ON_RECIPIENT} condition: a comparison of a message count
 * over an interval unit, for messages whose recipient matches by email address, user, group or domain.
 */
@Component
public class MessageCountBasedOnRecipientConditionHandler
        extends JsonPayloadConditionHandler<MessageCountBasedOnRecipientConditionItem> {

    /**
     * The recipient fields offered, in this order; the OK handler also uses this order to sort the
     * saved selection.
     */
    private static final List<ParticipantType> RECIPIENT_KINDS =
            List.of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC);

    /**
     * Interval units in the Interval combo. Other IntervalUnitType values are not offered, though
     * an existing item holding one is still set as the value.
     */
    private static final List<IntervalUnitType> INTERVAL_UNITS = List.of(
            IntervalUnitType.MINUTE,
            IntervalUnitType.HOUR,
            IntervalUnitType.DAY,
            IntervalUnitType.WEEK,
            IntervalUnitType.MONTH);

    /**
     * Each attributes service fills its picker through list() and resolves a stored match id back
     * to an item through findById().
     */
    private final UserAttributesService userAttributesService;
    private final GroupAttributesService groupAttributesService;
    private final DomainAttributesService domainAttributesService;

    public MessageCountBasedOnRecipientConditionHandler(final PolicyRuleConditionDetailsRepository repository,
                                                        final ObjectMapper objectMapper,
                                                        final UserAttributesService userAttributesService,
                                                        final GroupAttributesService groupAttributesService,
                                                        final DomainAttributesService domainAttributesService) {
        super(repository, objectMapper);
        this.userAttributesService = userAttributesService;
        this.groupAttributesService = groupAttributesService;
        this.domainAttributesService = domainAttributesService;
    }

    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.MESSAGE_COUNT_BASED_ON_RECIPIENT;
    }

    @Override
    public String menuLabel() {
        return "Message count based on recipient";
    }

    @Override
    protected Class<MessageCountBasedOnRecipientConditionItem> dataClass() {
        return MessageCountBasedOnRecipientConditionItem.class;
    }

    /**
     * Only an existing value that is a MessageCountBasedOnRecipientConditionItem pre-fills the
     * fields; anything else, including null, opens the dialog with defaults. onSave runs only
     * after every check passes.
     */
    @Override
    public void openDialog(final ZrRuleDocs rule,
                           final PolicyRuleConditionData existing,
                           final Consumer<PolicyRuleConditionData> onSave) {
        final MessageCountBasedOnRecipientConditionItem existingItem =
                existing instanceof MessageCountBasedOnRecipientConditionItem m ? m : null;
        // Null when there is no existing item, so each recipient field below falls back to its own
        // default.
        final MessageRecipientConditionItem existingRecipient =
                Objects.isNull(existingItem) ? null : existingItem.recipient();

        final Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Message count based on recipient");
        wndDialog.setWidth("560px");

        final RadioButtonGroup<MatchByType> wndRadioMatchBy = new RadioButtonGroup<>();
        wndRadioMatchBy.setLabel("Recipient match by");
        wndRadioMatchBy.setItems(MatchByType.EMAIL, MatchByType.USER, MatchByType.GROUP, MatchByType.DOMAIN);
        wndRadioMatchBy.setItemLabelGenerator(MessageCountBasedOnRecipientConditionHandler::matchByLabel);
        // A missing item or a null match type starts in EMAIL mode.
        wndRadioMatchBy.setValue(
                Objects.isNull(existingRecipient) || Objects.isNull(existingRecipient.matchByType())
                        ? MatchByType.EMAIL
                        : existingRecipient.matchByType());

        final TextField wndTextFieldEmail = new TextField("Email address");
        wndTextFieldEmail.setWidthFull();
        wndTextFieldEmail.setHelperText("Separate multiple addresses or patterns with ; (no spaces)");
        wndTextFieldEmail.setValue(
                Objects.isNull(existingRecipient) || Objects.isNull(existingRecipient.emailAddress())
                        ? ""
                        : existingRecipient.emailAddress());

        final RadioButtonGroup<SearchPatternType> wndRadioSearchPattern = new RadioButtonGroup<>();
        wndRadioSearchPattern.setLabel("Match using");
        wndRadioSearchPattern.setItems(SearchPatternType.values());
        wndRadioSearchPattern.setItemLabelGenerator(i -> i.toStringDisplayable());
        // Defaults to EXACT when there is no stored pattern type.
        wndRadioSearchPattern.setValue(
                Objects.isNull(existingRecipient) || Objects.isNull(existingRecipient.searchPatternType())
                        ? SearchPatternType.EXACT
                        : existingRecipient.searchPatternType());

        final ComboBox<UserAttributes> wndComboUser = new ComboBox<>("User");
        wndComboUser.setWidthFull();
        wndComboUser.setItems(userAttributesService.list());
        wndComboUser.setItemLabelGenerator(MessageCountBasedOnRecipientConditionHandler::userLabel);
        // Looks the stored user up by id in the current list. If findById finds nothing, the combo
        // stays empty and OK asks for a new pick.
        if (Objects.nonNull(existingRecipient) && Objects.nonNull(existingRecipient.userMatch())) {
            wndComboUser.setValue(userAttributesService.findById(existingRecipient.userMatch().id()).orElse(null));
        }

        final ComboBox<GroupAttributes> wndComboGroup = new ComboBox<>("Group");
        wndComboGroup.setWidthFull();
        wndComboGroup.setItems(groupAttributesService.list());
        wndComboGroup.setItemLabelGenerator(MessageCountBasedOnRecipientConditionHandler::groupLabel);
        if (Objects.nonNull(existingRecipient) && Objects.nonNull(existingRecipient.groupMatch())) {
            wndComboGroup.setValue(groupAttributesService.findById(existingRecipient.groupMatch().id()).orElse(null));
        }

        final ComboBox<DomainAttributes> wndComboDomain = new ComboBox<>("Domain");
        wndComboDomain.setWidthFull();
        wndComboDomain.setItems(domainAttributesService.list());
        wndComboDomain.setItemLabelGenerator(DomainAttributes::name);
        if (Objects.nonNull(existingRecipient) && Objects.nonNull(existingRecipient.domainMatch())) {
            wndComboDomain.setValue(domainAttributesService.findById(existingRecipient.domainMatch().id()).orElse(null));
        }

        final CheckboxGroup<ParticipantType> wndParticipantTypes = new CheckboxGroup<>();
        wndParticipantTypes.setLabel("Search in");
        wndParticipantTypes.setItems(RECIPIENT_KINDS);
        wndParticipantTypes.setItemLabelGenerator(MessageRecipientConditionItem::participantLabel);
        // A null or empty stored list falls back to TO alone, so the group never opens with
        // nothing checked. The set is copied into a new HashSet.
        final Set<ParticipantType> initialTypes =
                !Objects.isNull(existingRecipient)
                        && !Objects.isNull(existingRecipient.participantTypes())
                        && !existingRecipient.participantTypes().isEmpty()
                        ? new HashSet<>(existingRecipient.participantTypes())
                        : new HashSet<>(List.of(ParticipantType.TO));
        wndParticipantTypes.setValue(initialTypes);

        final RadioButtonGroup<AnyOrAllType> wndRadioAnyOrAll = new RadioButtonGroup<>();
        wndRadioAnyOrAll.setLabel("Match");
        wndRadioAnyOrAll.setItems(AnyOrAllType.values());
        wndRadioAnyOrAll.setItemLabelGenerator(MessageCountBasedOnRecipientConditionHandler::anyOrAllLabel);
        wndRadioAnyOrAll.setValue(
                Objects.isNull(existingRecipient) || Objects.isNull(existingRecipient.anyOrAllType())
                        ? AnyOrAllType.ANY
                        : existingRecipient.anyOrAllType());

        final ComboBox<ComparisonType> wndComboBoxCompare = new ComboBox<>("Comparison");
        wndComboBoxCompare.setWidthFull();
        wndComboBoxCompare.setItems(ComparisonType.values());
        wndComboBoxCompare.setItemLabelGenerator(i -> i.toStringFull());
        // A new condition defaults to GE, a count of 10 and HOUR.
        wndComboBoxCompare.setValue(
                Objects.isNull(existingItem) || Objects.isNull(existingItem.compareType())
                        ? ComparisonType.GE
                        : existingItem.compareType());

        final IntegerField wndIntegerFieldCount = new IntegerField("Count");
        wndIntegerFieldCount.setWidthFull();
        wndIntegerFieldCount.setMin(0);
        wndIntegerFieldCount.setStepButtonsVisible(true);
        wndIntegerFieldCount.setValue(Objects.isNull(existingItem) ? 10 : existingItem.messageCount());

        final ComboBox<IntervalUnitType> wndComboBoxInterval = new ComboBox<>("Interval");
        wndComboBoxInterval.setWidthFull();
        wndComboBoxInterval.setItems(INTERVAL_UNITS);
        wndComboBoxInterval.setItemLabelGenerator(IntervalUnitType::toString);
        wndComboBoxInterval.setValue(
                Objects.isNull(existingItem) || Objects.isNull(existingItem.intervalUnit())
                        ? IntervalUnitType.HOUR
                        : existingItem.intervalUnit());

        // Show the text field (with pattern type) for EMAIL, or the user, group or domain picker,
        // as selected by the radio.
        final Runnable refreshVisibility = () -> {
            final MatchByType mode = wndRadioMatchBy.getValue();
            wndTextFieldEmail.setVisible(mode == MatchByType.EMAIL);
            wndRadioSearchPattern.setVisible(mode == MatchByType.EMAIL);
            wndComboUser.setVisible(mode == MatchByType.USER);
            wndComboGroup.setVisible(mode == MatchByType.GROUP);
            wndComboDomain.setVisible(mode == MatchByType.DOMAIN);
        };
        // Runs once before the listener is attached, so the first view already matches the preset
        // match mode instead of showing all pickers.
        refreshVisibility.run();
        wndRadioMatchBy.addValueChangeListener(e -> refreshVisibility.run());

        final Span emptyField = new Span();
        // A non-breaking space gives the otherwise empty span some height, leaving a blank row
        // under the last field.
        emptyField.setText("\u00A0");

        final VerticalLayout wndDialogContent = new VerticalLayout(
                wndRadioMatchBy,
                wndTextFieldEmail,
                wndRadioSearchPattern,
                wndComboUser,
                wndComboGroup,
                wndComboDomain,
                wndParticipantTypes,
                wndRadioAnyOrAll,
                wndComboBoxCompare,
                wndIntegerFieldCount,
                wndComboBoxInterval,
                emptyField);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        final Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(event -> {
            // Copied into a HashSet so that contains() is cheap when the selection is reordered
            // below.
            final HashSet<ParticipantType> selectedKinds = new HashSet<>(wndParticipantTypes.getValue());
            // An empty selection marks the group invalid and leaves the dialog open. No item is
            // built and onSave is not called.
            if (selectedKinds.isEmpty()) {
                wndParticipantTypes.setInvalid(true);
                wndParticipantTypes.setErrorMessage("Select at least one recipient field");
                return;
            }

            // Keeps the RECIPIENT_KINDS order whatever order the set iterates in. For example, a
            // selection of {BCC, TO} is saved as [TO, BCC].
            final List<ParticipantType> orderedKinds = RECIPIENT_KINDS.stream()
                    .filter(selectedKinds::contains)
                    .toList();

            final AnyOrAllType anyOrAll = wndRadioAnyOrAll.getValue();

            // Each branch fills only the fields for its mode and sets the rest to null. Email mode
            // saves the trimmed text and the pattern type; user, group and domain modes save a
            // match record. Every branch shares the same recipient kinds and any-or-all value.
            final MessageRecipientConditionItem recipient =
                    switch (wndRadioMatchBy.getValue()) {
                        case EMAIL -> {
                            final String email = wndTextFieldEmail.getValue();
                            // Only a non-blank address passes. The value is trimmed when saved, so
                            // surrounding spaces are not stored.
                            if (Objects.isNull(email) || email.isBlank()) {
                                wndTextFieldEmail.setInvalid(true);
                                wndTextFieldEmail.setErrorMessage("Email address is required");
                                yield null;
                            }

                            yield new MessageRecipientConditionItem(
                                    MatchByType.EMAIL,
                                    email.trim(),
                                    wndRadioSearchPattern.getValue(),
                                    null,
                                    null,
                                    null,
                                    orderedKinds,
                                    anyOrAll);
                        }
                        case USER -> {
                            final UserAttributes user = wndComboUser.getValue();
                            if (Objects.isNull(user)) {
                                wndComboUser.setInvalid(true);
                                wndComboUser.setErrorMessage("Select a user");
                                yield null;
                            }
                            yield new MessageRecipientConditionItem(
                                    MatchByType.USER, null, null, toUserMatch(user), null, null, orderedKinds, anyOrAll);
                        }
                        case GROUP -> {
                            final GroupAttributes group = wndComboGroup.getValue();
                            if (Objects.isNull(group)) {
                                wndComboGroup.setInvalid(true);
                                wndComboGroup.setErrorMessage("Select a group");
                                yield null;
                            }
                            yield new MessageRecipientConditionItem(
                                    MatchByType.GROUP, null, null, null, toGroupMatch(group), null, orderedKinds, anyOrAll);
                        }
                        case GROUP_ADDRESS -> {
                            // Not offered by the match-by radio.
                            yield null;
                        }
                        case DOMAIN -> {
                            final DomainAttributes domain = wndComboDomain.getValue();
                            if (Objects.isNull(domain)) {
                                wndComboDomain.setInvalid(true);
                                wndComboDomain.setErrorMessage("Select a domain");
                                yield null;
                            }
                            yield new MessageRecipientConditionItem(
                                    MatchByType.DOMAIN, null, null, null, null, toDomainMatch(domain), orderedKinds, anyOrAll);
                        }
                    };

            // Null means a branch above has already flagged its own field, or the mode was
            // GROUP_ADDRESS. Either way the dialog stays open without saving.
            if (Objects.isNull(recipient)) {
                return;
            }

            // The checks run in a fixed order: comparison, then count, then interval. Only the
            // first failing field is flagged on each click.
            final ComparisonType compare = wndComboBoxCompare.getValue();
            if (Objects.isNull(compare)) {
                wndComboBoxCompare.setInvalid(true);
                wndComboBoxCompare.setErrorMessage("Select a comparison");
                return;
            }

            final Integer count = wndIntegerFieldCount.getValue();
            // A cleared field returns null and fails here, as does a negative count. Zero is
            // accepted.
            if (Objects.isNull(count) || count < 0) {
                wndIntegerFieldCount.setInvalid(true);
                wndIntegerFieldCount.setErrorMessage("Count must be zero or greater");
                return;
            }

            final IntervalUnitType interval = wndComboBoxInterval.getValue();
            if (Objects.isNull(interval)) {
                wndComboBoxInterval.setInvalid(true);
                wndComboBoxInterval.setErrorMessage("Select an interval");
                return;
            }

            // The callback runs before the dialog closes, and only when every check above has
            // passed.
            onSave.accept(new MessageCountBasedOnRecipientConditionItem(compare, count, interval, recipient));
            wndDialog.close();
        });

        // Cancel closes the dialog without calling onSave, so the existing condition stays as it
        // was.
        final Button wndButtonCancel = new Button("Cancel", event -> wndDialog.close());

        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

        // Adds the help link for this condition's page to the dialog before it opens.
        OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_MESSAGE_COUNT_BASED_ON_RECIPIENT);

        wndDialog.open();
    }

    /**
     * Labels for the match-by radio. GROUP_ADDRESS has a label too, so the switch covers every
     * value, although the radio never offers it.
     */
    private static String matchByLabel(final MatchByType type) {
        return switch (type) {
            case EMAIL -> "Email address";
            case USER -> "User";
            case GROUP -> "In Group";
            case GROUP_ADDRESS -> "Group";
            case DOMAIN -> "In Domain";
        };
    }

    private static String anyOrAllLabel(final AnyOrAllType type) {
        return switch (type) {
            case ANY -> "At least one recipient matches";
            case ALL -> "All recipients match";
        };
    }

    /**
     * Uses the display name when it is set and not blank; otherwise it joins first and last name,
     * treating null parts as empty, and trims the result. For example, a blank display name, first
     * name "Ann" and a null last name give trim("Ann ") = "Ann". With no email that label is just
     * "Ann". If all name parts are empty, the label is the email alone.
     */
    private static String userLabel(final UserAttributes user) {
        final String display = Objects.isNull(user.displayName()) || user.displayName().isBlank()
                ? trim((Objects.isNull(user.firstName()) ? "" : user.firstName()) + " "
                + (Objects.isNull(user.lastName()) ? "" : user.lastName()))
                : user.displayName();
        final String email = Objects.isNull(user.email()) ? "" : user.email();
        if (display.isBlank()) {
            return email;
        }
        return display + (email.isBlank() ? "" : " <" + email + ">");
    }

    /**
     * A blank or null name leaves only the email. Otherwise the name is shown with the email in
     * angle brackets after it, when there is one.
     */
    private static String groupLabel(final GroupAttributes group) {
        final String name = Objects.isNull(group.name()) ? "" : group.name();
        final String email = Objects.isNull(group.email()) ? "" : group.email();
        if (name.isBlank()) {
            return email;
        }
        return name + (email.isBlank() ? "" : " <" + email + ">");
    }

    /**
     * Null email and display name become empty strings in the saved match. The id is copied
     * unchanged, and openDialog later uses it to find the user again.
     */
    private static UserMatch toUserMatch(final UserAttributes user) {
        return new UserMatch(
                user.id(),
                Objects.isNull(user.email()) ? "" : user.email(),
                Objects.isNull(user.displayName()) ? "" : user.displayName());
    }

    /**
     * Same rule as toUserMatch: the id is kept, and a null email or name is stored as an empty
     * string.
     */
    private static GroupMatch toGroupMatch(final GroupAttributes group) {
        return new GroupMatch(
                group.id(),
                Objects.isNull(group.email()) ? "" : group.email(),
                Objects.isNull(group.name()) ? "" : group.name());
    }

    /**
     * Keeps the domain id, which openDialog uses for its findById lookup, and stores a null name
     * as an empty string.
     */
    private static DomainMatch toDomainMatch(final DomainAttributes domain) {
        return new DomainMatch(domain.id(), Objects.isNull(domain.name()) ? "" : domain.name());
    }

    /**
     * A null value becomes an empty string, so userLabel can call isBlank on the result without a
     * null check.
     */
    private static String trim(final String value) {
        return Objects.isNull(value) ? "" : value.trim();
    }
}
