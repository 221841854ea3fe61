/*
 * Builds the dialog that sets up a remove-recipient action. It loads all users from
 * UserAttributesService to offer their email addresses, shown with readable labels, in a combo
 * box. The user also picks which of the TO, CC and BCC fields to remove from and a match pattern
 * type. Passing in an existing RemoveRecipientActionItem prefills the fields; otherwise all three
 * fields are preselected and EXACT matching is used. Only the OK handler calls onSave, after
 * validation, and it passes a new item before closing the dialog; Cancel just closes it.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import msh.app.lib.ParticipantType;
import msh.app.lib.userattributes.UserAttributes;
import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.actions.AddRecipientActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.store.rules.actions.RemoveRecipientActionItem;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;
import msh.zr.web.service.UserAttributesService;

import org.springframework.stereotype.Component;

/**
 * Handler for {@link PolicyRuleActionType#REMOVE_RECIPIENT}: remove a recipient from the selected recipient fields.
 */
@Component
public class RemoveRecipientActionHandler extends JsonPayloadActionHandler<RemoveRecipientActionItem> {

    /**
     * Fixed TO, CC, BCC order, used as the checkbox items, as the default selection and as the
     * order of the saved removeFrom list.
     */
    private static final List<ParticipantType> RECIPIENT_KINDS = List
            .of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC);

    private final UserAttributesService userAttributesService;

    public RemoveRecipientActionHandler(
            PolicyRuleActionDetailsRepository repository,
            ObjectMapper objectMapper,
            UserAttributesService userAttributesService
    ) {
        super(repository, objectMapper);
        this.userAttributesService = userAttributesService;
    }

    @Override
    public PolicyRuleActionType actionType() {
        return PolicyRuleActionType.REMOVE_RECIPIENT;
    }

    @Override
    public String menuLabel() {
        return "Remove recipient";
    }

    @Override
    protected Class<RemoveRecipientActionItem> dataClass() {
        return RemoveRecipientActionItem.class;
    }

    @Override
    public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
        // A null or differently typed payload is treated as a new action, so every field falls
        // back to its default.
        final RemoveRecipientActionItem existingItem = existing instanceof RemoveRecipientActionItem m ? m : null;
        final Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Remove recipient");
        wndDialog.setWidth("520px");

        // The service is queried every time the dialog opens, so the suggestions reflect the
        // current user list.
        final List<UserAttributes> users = userAttributesService.list();
        // Null or blank emails are dropped and duplicates collapsed, so an address shared by
        // several users is offered once.
        final List<String> emails = users
                .stream()
                .map(UserAttributes::email)
                .filter(RemoveRecipientActionHandler::notBlank)
                .distinct()
                .toList();
        // putIfAbsent keeps the first user's label for a shared address; if two users have a@x,
        // the first one in the list decides how a@x is shown.
        final Map<String, String> displayByEmail = new LinkedHashMap<>();
        users
                .stream()
                .filter(u -> notBlank(u.email()))
                .forEach(u -> displayByEmail.putIfAbsent(u.email(), userLabel(u)));

        final ComboBox<String> wndComboBoxEmail = new ComboBox<>("Email address");
        wndComboBoxEmail.setWidthFull();
        // Typed addresses that no user has are allowed, because the action may target any external
        // recipient.
        wndComboBoxEmail.setAllowCustomValue(true);
        wndComboBoxEmail.setClearButtonVisible(true);
        wndComboBoxEmail.setItems(emails);
        // Addresses missing from the map, such as typed custom values, are shown as the raw
        // address.
        wndComboBoxEmail.setItemLabelGenerator(email -> displayByEmail.getOrDefault(email, email));
        // The combo box does not adopt typed text as its value by itself; without this listener a
        // custom address would be lost and OK would report it as missing.
        wndComboBoxEmail
                .addCustomValueSetListener(e -> wndComboBoxEmail.setValue(e.getDetail()));
        // A stored address that is blank leaves the box empty, so OK forces the user to enter one.
        if (Objects.nonNull(existingItem) && notBlank(existingItem.emailAddress())) {
            wndComboBoxEmail.setValue(existingItem.emailAddress());
        }

        final CheckboxGroup<ParticipantType> wndRemoveFrom = new CheckboxGroup<>();
        wndRemoveFrom.setLabel("Remove from");
        wndRemoveFrom.setItems(RECIPIENT_KINDS);
        // Field labels come from AddRecipientActionItem, so both recipient dialogs name TO, CC and
        // BCC the same way.
        wndRemoveFrom.setItemLabelGenerator(AddRecipientActionItem::participantLabel);
        final Set<ParticipantType> initialRemoveFrom;
        // A stored item with a null or empty removeFrom is shown as all three fields selected. The
        // set is copied so the checkbox group never holds the stored list itself.
        if (Objects.isNull(existingItem) || Objects.isNull(existingItem.removeFrom())
                || existingItem.removeFrom().isEmpty()) {
            initialRemoveFrom = new HashSet<>(RECIPIENT_KINDS);
        } else {
            initialRemoveFrom = new HashSet<>(existingItem.removeFrom());
        }
        wndRemoveFrom.setValue(initialRemoveFrom);

        final RadioButtonGroup<SearchPatternType> wndRadioMatchUsing = new RadioButtonGroup<>();
        wndRadioMatchUsing.setLabel("Match using");
        wndRadioMatchUsing.setItems(SearchPatternType.values());
        wndRadioMatchUsing.setItemLabelGenerator(SearchPatternType::toStringDisplayable);
        // Old items without a match type open with EXACT selected.
        wndRadioMatchUsing.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.matchUsing())
                ? SearchPatternType.EXACT
                : existingItem.matchUsing());

        final VerticalLayout wndDialogContent = new VerticalLayout(
                wndComboBoxEmail,
                wndRemoveFrom,
                wndRadioMatchUsing);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        final Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            final String email = wndComboBoxEmail.getValue();
            // Validation stops at the first failure and leaves the dialog open, so onSave never
            // sees a blank address.
            if (Objects.isNull(email) || email.isBlank()) {
                wndComboBoxEmail.setInvalid(true);
                wndComboBoxEmail.setErrorMessage("Email address is required");
                return;
            }
            // A copy is taken because getValue may return a set owned by the component.
            final Set<ParticipantType> selectedKinds = new HashSet<>(wndRemoveFrom.getValue());
            if (selectedKinds.isEmpty()) {
                wndRemoveFrom.setInvalid(true);
                wndRemoveFrom.setErrorMessage("Select at least one recipient field");
                return;
            }
            // The selection set has no order, so the saved list is rebuilt in RECIPIENT_KINDS
            // order; checking BCC then TO saves [TO, BCC].
            final List<ParticipantType> orderedKinds = RECIPIENT_KINDS
                    .stream()
                    .filter(selectedKinds::contains)
                    .toList();
            onSave
                    .accept(
                            new RemoveRecipientActionItem(
                                    email.trim(),
                                    wndRadioMatchUsing.getValue(),
                                    orderedKinds));
            wndDialog.close();
        });
        final Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        msh.zr.web.help.OnlineHelpLinks
                .addToDialog(wndDialog, msh.zr.web.help.ZrHelpPage.ACTION_REMOVE_RECIPIENT);
        wndDialog.open();
    }

    /**
     * Prefers the trimmed display name, then "first last" with either part allowed to be missing.
     * If neither gives a name, the bare email is returned; otherwise "Name <email>". For example,
     * a null display name, first name "Ann" and null last name give "Ann <ann@x>".
     */
    private static String userLabel(UserAttributes u) {
        String name = Objects.isNull(u.displayName()) ? "" : u.displayName().trim();
        if (name.isBlank()) {
            final String first = Objects.isNull(u.firstName()) ? "" : u.firstName().trim();
            final String last = Objects.isNull(u.lastName()) ? "" : u.lastName().trim();
            name = (first + " " + last).trim();
        }
        final String email = Objects.isNull(u.email()) ? "" : u.email();
        if (name.isBlank()) {
            return email;
        }
        return name + (email.isBlank() ? "" : " <" + email + ">");
    }

    /**
     * Treats null and whitespace-only strings alike; used both for filtering users and for
     * checking the stored address.
     */
    private static boolean notBlank(String s) {
        return Objects.nonNull(s) && !s.isBlank();
    }
}
