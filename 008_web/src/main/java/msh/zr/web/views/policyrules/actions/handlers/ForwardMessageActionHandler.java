/*
 * Provides the forward-message rule action dialog, with storage inherited from the JSON payload
 * base class. From and To are editable combos built by RecipientComboFactory with user-attribute
 * suggestions. Subject, a template picked through TemplatesService and a separator flag sit on a
 * second tab. On Save the fields are reset and then checked in a fixed order. The dialog jumps to
 * the tab that holds the first failing field; otherwise it passes a new item to onSave and closes.
 * An existing item of the matching type prefills every field.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.zr.store.rules.actions.ForwardMessageActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.templates.TemplateField;

import org.springframework.stereotype.Component;

@Component
public class ForwardMessageActionHandler extends JsonPayloadActionHandler<ForwardMessageActionItem> {

    /**
     * Used only for a new action; an existing item shows its stored subject instead.
     */
    private static final String DEFAULT_SUBJECT = "Fwd: {message:subject}";

    /**
     * Marked transient so Java serialization of the handler skips these service references.
     */
    private final transient TemplatesService templatesService;
    private final transient UserAttributesService userAttributesService;

    public ForwardMessageActionHandler(PolicyRuleActionDetailsRepository repository, ObjectMapper objectMapper,
                                       TemplatesService templatesService, UserAttributesService userAttributesService) {
        super(repository, objectMapper);
        this.templatesService = templatesService;
        this.userAttributesService = userAttributesService;
    }

    @Override
    public PolicyRuleActionType actionType() {
        return PolicyRuleActionType.FORWARD_MESSAGE;
    }

    @Override
    public String menuLabel() {
        return "Forward message";
    }

    @Override
    protected Class<ForwardMessageActionItem> dataClass() {
        return ForwardMessageActionItem.class;
    }

    @Override
    public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
        // Null or another action type means a new action with default values.
        var item = (existing instanceof ForwardMessageActionItem m) ? m : null;

        var dialog = new Dialog();
        dialog.setHeaderTitle("Forward message");
        dialog.setWidth("760px");
        dialog.setDraggable(true);

        // From / To: editable combos offering user attributes as options.
        var recipientCombos = new RecipientComboFactory(userAttributesService);
        var wndComboBoxFrom = recipientCombos.build("From");
        // Each call builds a separate combo from the same factory, so From and To share their
        // suggestions but not their state.
        var wndComboBoxTo = recipientCombos.build("To");

        var wndSpanRecipientsHint = new Span("From accepts a single address. In To separate multiple addresses"
                + " with ;. You can use variables, for example {message:header:from}.");
        wndSpanRecipientsHint.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        wndSpanRecipientsHint.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");

        var wndTextFieldSubject = new TextField("Subject");
        wndTextFieldSubject.setWidthFull();
        wndTextFieldSubject.setValue(Objects.isNull(item) ? DEFAULT_SUBJECT : item.subject());

        var wndTemplateField = new TemplateField("Template", templatesService);

        // Defaults to true when there is no existing item.
        var wndCheckboxSeparator = new Checkbox("Insert separator above the forwarded content");
        wndCheckboxSeparator.setValue(Objects.isNull(item) || item.insertSeparator());

        // Stored values are applied after the fields exist. If the stored template id no longer
        // resolves, the template field stays empty and Save will demand a new choice.
        if (Objects.nonNull(item)) {
            RecipientComboFactory.setValue(wndComboBoxFrom, item.from());
            RecipientComboFactory.setValue(wndComboBoxTo, item.to());
            templatesService.findById(item.templateId()).ifPresent(wndTemplateField::setValue);
        }

        // Fields split across "Recipients" and "Message" tabs.
        var wndTabSheet = new TabSheet();
        // Lets the tab sheet shrink inside the fixed 760px dialog, matching the min width set on
        // each tab's layout.
        wndTabSheet.setMinWidth("0");

        var tabRecipients = buildFieldsTab(wndComboBoxFrom, wndComboBoxTo, wndSpanRecipientsHint);
        wndTabSheet.add("Recipients", tabRecipients);

        // Tab order matters: Recipients is index 0 and Message is index 1, and the Save handler's
        // setSelectedIndex calls rely on this.
        var tabMessage = buildFieldsTab(wndTextFieldSubject, wndTemplateField, wndCheckboxSeparator);
        wndTabSheet.add("Message", tabMessage);

        dialog.add(wndTabSheet);

        var wndButtonSave = new Button("Save");
        wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSave.addClickListener(e -> {
            // Clears flags left by an earlier failed click, so only the field that fails this time
            // is marked.
            wndComboBoxFrom.setInvalid(false);
            wndComboBoxTo.setInvalid(false);
            wndTextFieldSubject.setInvalid(false);
            wndTemplateField.setInvalid(false);

            // Values are trimmed first, so a whitespace-only entry counts as missing.
            var from = nullToEmpty(wndComboBoxFrom.getValue()).trim();
            var to = nullToEmpty(wndComboBoxTo.getValue()).trim();
            var subject = nullToEmpty(wndTextFieldSubject.getValue()).trim();
            var template = wndTemplateField.getValue();

            // Checks run From, To, Subject, Template, and only the first failure is reported. For
            // example, an empty To with an empty Subject selects tab 0 and flags only To.
            if (from.isEmpty()) {
                wndTabSheet.setSelectedIndex(0);
                wndComboBoxFrom.setErrorMessage("From is required");
                wndComboBoxFrom.setInvalid(true);
                return;
            }
            if (to.isEmpty()) {
                wndTabSheet.setSelectedIndex(0);
                wndComboBoxTo.setErrorMessage("To is required");
                wndComboBoxTo.setInvalid(true);
                return;
            }
            if (subject.isEmpty()) {
                wndTabSheet.setSelectedIndex(1);
                wndTextFieldSubject.setErrorMessage("Subject is required");
                wndTextFieldSubject.setInvalid(true);
                return;
            }
            if (Objects.isNull(template)) {
                wndTabSheet.setSelectedIndex(1);
                wndTemplateField.setErrorMessage("Template is required");
                wndTemplateField.setInvalid(true);
                return;
            }

            // The template is stored by id, not as an object. Boolean.TRUE.equals treats a null
            // checkbox value as false.
            onSave.accept(new ForwardMessageActionItem(
                    from,
                    to,
                    subject,
                    template.getId(),
                    Boolean.TRUE.equals(wndCheckboxSeparator.getValue())));
            dialog.close();
        });

        var wndButtonCancel = new Button("Cancel", e -> dialog.close());

        dialog.getFooter().add(wndButtonCancel, wndButtonSave);

        OnlineHelpLinks.addToDialog(dialog, ZrHelpPage.ACTION_FORWARD_MESSAGE);

        dialog.open();
    }

    /**
     * Builds a tab body with no padding or spacing, so the fields line up with the tab edge.
     */
    private static VerticalLayout buildFieldsTab(com.vaadin.flow.component.Component... components) {
        var content = new VerticalLayout(components);
        content.setPadding(false);
        content.setSpacing(false);
        // Allow the layout to shrink below its content's intrinsic min width.
        content.setMinWidth("0");
        return content;
    }

    private static String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }
}
