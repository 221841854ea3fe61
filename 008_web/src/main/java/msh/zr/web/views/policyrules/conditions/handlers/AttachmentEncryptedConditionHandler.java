/*
 * Opens a single-page Vaadin dialog that edits the encrypted-attachment condition: two checkboxes
 * plus a size and unit ceiling. The fields are seeded from the existing item or from its defaults,
 * and a new item goes to the onSave callback when OK passes validation. The constructor forwards
 * the repository and ObjectMapper to the superclass, and this class supplies it with the condition
 * type, menu label and data class. The size is checked before the unit, and either failure marks
 * its field and returns with the dialog still open.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.NumberField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.SizeUnit;
import msh.zr.store.rules.conditions.AttachmentEncryptedConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Editor for the "Attachment encrypted" condition (ATTACHMENT_ENCRYPTED): matches
 * a message carrying a password-protected archive (ZIP, 7z or RAR), also when the
 * file was renamed.
 *
 * The archive headers are read; nothing is decrypted.
 */
@Component
public class AttachmentEncryptedConditionHandler
        extends JsonPayloadConditionHandler<AttachmentEncryptedConditionItem> {

    static final String TITLE = "Attachment encrypted";

    static final String NESTED_LABEL = "Inspect archives inside archives";
    static final String UNREADABLE_LABEL = "Treat archives that cannot be read (damaged) as encrypted";

    public AttachmentEncryptedConditionHandler(PolicyRuleConditionDetailsRepository conditionDetailsRepo,
                                               ObjectMapper objectMapper) {
        super(conditionDetailsRepo, objectMapper);
    }

    @Override
    public PolicyRuleConditionType conditionType() {
        return PolicyRuleConditionType.ATTACHMENT_ENCRYPTED;
    }

    @Override
    public String menuLabel() {
        return TITLE;
    }

    @Override
    protected Class<AttachmentEncryptedConditionItem> dataClass() {
        return AttachmentEncryptedConditionItem.class;
    }

    @Override
    public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        // A null or differently typed existing condition falls back to
        // AttachmentEncryptedConditionItem.defaults().
        AttachmentEncryptedConditionItem sample = (existing instanceof AttachmentEncryptedConditionItem item)
                ? item
                : AttachmentEncryptedConditionItem.defaults();

        Dialog dialog = new Dialog();
        dialog.setHeaderTitle(TITLE);
        dialog.setWidth("560px");

        Span help = new Span("Matches a message carrying a password protected archive: ZIP, 7z "
                + "or RAR, also when renamed. Only archive headers are read; nothing "
                + "is decrypted.");
        // Both values are CSS custom properties with fallbacks, so without a theme variable the
        // text uses #6b6b76 and 13px.
        help.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)")
                .set("font-size", "var(--aura-font-size-s, 13px)");

        Checkbox inspectNested = new Checkbox(NESTED_LABEL, sample.inspectNested());
        Checkbox unreadableAsEncrypted = new Checkbox(UNREADABLE_LABEL, sample.unreadableAsEncrypted());

        Span sizeHeading = new Span("Largest attachment to inspect");
        sizeHeading.getStyle().set("font-weight", "600").set("margin-top", "12px");
        NumberField maxSize = new NumberField("Size");
        maxSize.setWidthFull();
        maxSize.setMin(1);
        maxSize.setStep(1);
        maxSize.setStepButtonsVisible(true);
        // The long size is widened to the Double that NumberField holds, and it is rounded back on
        // save.
        maxSize.setValue((double) sample.maxSize());
        ComboBox<SizeUnit> maxSizeUnit = new ComboBox<>("Unit");
        maxSizeUnit.setWidthFull();
        maxSizeUnit.setItems(SizeUnit.values());
        maxSizeUnit.setItemLabelGenerator(SizeUnit::toString);
        maxSizeUnit.setValue(sample.maxSizeUnit());
        maxSizeUnit.setHelperText("Larger attachments are skipped");

        // There are no tabs, so a validation error only marks the field and no page has to be
        // selected.
        VerticalLayout body = new VerticalLayout(help, inspectNested, unreadableAsEncrypted,
                sizeHeading, maxSize, maxSizeUnit);
        body.setPadding(false);
        body.setSpacing(false);
        dialog.add(body);

        Button ok = new Button("OK");
        ok.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        ok.addClickListener(e -> {
            // An empty field returns null. This check, not setMin(1), is what keeps empty or sub-1
            // sizes from being saved.
            Double size = maxSize.getValue();
            if (Objects.isNull(size) || size < 1) {
                maxSize.setInvalid(true);
                maxSize.setErrorMessage("Enter a size of at least 1");
                return;
            }
            SizeUnit unit = maxSizeUnit.getValue();
            if (Objects.isNull(unit)) {
                maxSizeUnit.setInvalid(true);
                maxSizeUnit.setErrorMessage("Choose a unit");
                return;
            }
            // The arguments are positional: nested, unreadable, size, unit. Math.round gives 6 for
            // 5.5, and never less than 1 here, since size is already at least 1.
            onSave.accept(new AttachmentEncryptedConditionItem(
                    inspectNested.getValue(),
                    unreadableAsEncrypted.getValue(),
                    Math.round(size),
                    unit));
            // The dialog closes only after the caller has received the new item. Cancel closes it
            // without calling onSave.
            dialog.close();
        });
        Button cancel = new Button("Cancel", e -> dialog.close());
        dialog.getFooter().add(cancel, ok);

        // Adds the help link for the encrypted-attachment page of this rule to the dialog.
        OnlineHelpLinks.addToDialog(dialog, rule, ZrRulePage.CONDITION_ATTACHMENT_ENCRYPTED);
        dialog.open();
    }
}
