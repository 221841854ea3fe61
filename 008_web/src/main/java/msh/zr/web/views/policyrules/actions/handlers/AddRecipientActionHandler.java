/*
 * Builds the Vaadin dialog that creates or edits an add-recipient policy action. The e-mail combo
 * box is filled from the user-attributes directory and also accepts typed addresses, and a radio
 * group picks To, Cc or Bcc. When existing data is an AddRecipientActionItem, its values are
 * preselected. OK checks both fields, trims the address, passes a new item to the onSave callback
 * and closes the dialog. Cancel closes it without calling onSave.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import msh.app.lib.ParticipantType;
import msh.app.lib.userattributes.UserAttributes;
import msh.zr.store.rules.actions.AddRecipientActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;
import msh.zr.web.service.UserAttributesService;

import org.springframework.stereotype.Component;

/**
 * Handles the <strong>Add recipient</strong> action.
 *
 * <p>Opens a dialog with a combo-box pre-populated with e-mail addresses
 * from the user-attributes directory (free-text typing is still possible)
 * and a radio button for the recipient field type (To / Cc / Bcc).</p>
 */
@Component
public class AddRecipientActionHandler extends JsonPayloadActionHandler<AddRecipientActionItem> {

    /**
     * The order of this list sets the order of the radio buttons, and these three participant
     * kinds are the only ones the operator can choose.
     */
    private static final List<ParticipantType> RECIPIENT_KINDS =
            List.of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC);

    /**
     * Supplies the directory entries behind the e-mail suggestions, and is queried afresh each
     * time openDialog runs.
     */
    private final UserAttributesService userAttributesService;

    public AddRecipientActionHandler(
            PolicyRuleActionDetailsRepository repository,
            ObjectMapper objectMapper,
            UserAttributesService userAttributesService) {
        super(repository, objectMapper);
        this.userAttributesService = userAttributesService;
    }

    @Override
    public PolicyRuleActionType actionType() {
        return PolicyRuleActionType.ADD_RECIPIENT;
    }

    @Override
    public String menuLabel() {
        return "Add recipient";
    }

    @Override
    protected Class<AddRecipientActionItem> dataClass() {
        return AddRecipientActionItem.class;
    }

    @Override
    public void openDialog(
            PolicyRuleActionData existing,
            Consumer<PolicyRuleActionData> onSave) {

        // Null or any other data type counts as a new action, so every field starts at its
        // default.
        final AddRecipientActionItem existingItem =
                existing instanceof AddRecipientActionItem p ? p : null;

        final Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Add recipient");
        wndDialog.setWidth("520px");

        // The directory is read once, and the same list feeds both the suggestion items and their
        // labels.
        final List<UserAttributes> users = userAttributesService.list();
        // Null and blank addresses are dropped and duplicates removed, keeping first-occurrence
        // order: two users sharing a@x give one entry.
        final var emails = users.stream()
                .map(UserAttributes::email)
                .filter(AddRecipientActionHandler::notBlank)
                .distinct()
                .toList();
        // putIfAbsent on a LinkedHashMap keeps the first user's label for a shared address, which
        // matches the entry that distinct kept above.
        final Map<String, String> displayByEmail = new LinkedHashMap<>();
        users.stream()
                .filter(u -> notBlank(u.email()))
                .forEach(u -> displayByEmail.putIfAbsent(u.email(), userLabel(u)));

        final var wndComboBoxEmail = new ComboBox<String>("Email address");
        wndComboBoxEmail.setWidthFull();
        wndComboBoxEmail.setAllowCustomValue(TRUE);
        wndComboBoxEmail.setClearButtonVisible(TRUE);
        wndComboBoxEmail.setItems(emails);
        // A typed address with no directory entry is labelled with the address itself.
        wndComboBoxEmail.setItemLabelGenerator(
                email -> displayByEmail.getOrDefault(email, email));
        // A typed value outside the item list is set as the combo's value here, so the OK
        // handler's getValue returns it.
        wndComboBoxEmail.addCustomValueSetListener(
                e -> wndComboBoxEmail.setValue(e.getDetail()));

        // A blank stored address leaves the combo empty, so the required check on OK still
        // applies.
        if (nonNull(existingItem) && notBlank(existingItem.emailAddress())) {
            wndComboBoxEmail.setValue(existingItem.emailAddress());
        }

        final var wndRadioParticipant = new RadioButtonGroup<ParticipantType>();
        wndRadioParticipant.setLabel("Add as");
        wndRadioParticipant.setItems(RECIPIENT_KINDS);
        wndRadioParticipant.setItemLabelGenerator(
                participant -> AddRecipientActionItem.participantLabel(participant));
        // A new action, or one with no stored type, defaults to To.
        wndRadioParticipant.setValue(
                isNull(existingItem) || isNull(existingItem.participantType())
                        ? ParticipantType.TO
                        : existingItem.participantType());

        final var wndDialogContent = new VerticalLayout(
                wndComboBoxEmail,
                wndRadioParticipant);
        wndDialogContent.setPadding(FALSE);
        wndDialogContent.setSpacing(FALSE);
        wndDialog.add(wndDialogContent);

        final var wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // The e-mail is checked before the participant, so only the first failing field is marked,
        // and nothing is saved until both pass.
        wndButtonOk.addClickListener(e -> {
            final String email = wndComboBoxEmail.getValue();
            if (isNull(email) || email.isBlank()) {
                wndComboBoxEmail.setInvalid(TRUE);
                wndComboBoxEmail.setErrorMessage("Email address is required");
                return;
            }
            final ParticipantType participant = wndRadioParticipant.getValue();
            if (isNull(participant)) {
                wndRadioParticipant.setInvalid(TRUE);
                wndRadioParticipant.setErrorMessage("Select a recipient field");
                return;
            }
            // The address is trimmed only here, so " a@x " is saved as "a@x", and the dialog
            // closes after onSave returns.
            onSave.accept(new AddRecipientActionItem(email.trim(), participant));
            wndDialog.close();
        });

        final var wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_ADD_RECIPIENT);
        wndDialog.open();
    }

    /**
     * Prefers the trimmed display name, then falls back to first and last name. With no display
     * name, first "Ann" and no last name, "Ann " trims to "Ann", giving "Ann <ann@x>". With no
     * name at all it returns the bare address, or "" if that is null too.
     */
    private static String userLabel(UserAttributes user) {
        var name = isNull(user.displayName()) ? "" : user.displayName().trim();
        if (name.isBlank()) {
            var first = isNull(user.firstName()) ? "" : user.firstName().trim();
            var last = isNull(user.lastName()) ? "" : user.lastName().trim();
            name = (first + " " + last).trim();
        }
        final var email = isNull(user.email()) ? "" : user.email();
        if (name.isBlank()) {
            return email;
        }
        return name + (email.isBlank() ? "" : " <" + email + ">");
    }

    /**
     * Null-safe blank test, used both for filtering directory entries and for checking the
     * existing item's address.
     */
    private static boolean notBlank(String value) {
        return nonNull(value) && !value.isBlank();
    }
}
