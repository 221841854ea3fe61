/*
 * Supplies the editing dialog for a subject-modification rule action. The user picks a mode
 * (prepend, append or replace) and types text, and a preview shows the effect on a fixed sample
 * subject as either input changes. On OK, non-blank text is trimmed and passed with the mode to
 * the caller's callback as a new item, and the dialog closes. The constructor hands the details
 * repository and ObjectMapper to the base class, and dataClass names the item type for it.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.Objects;
import java.util.function.Consumer;

import msh.zr.store.rules.actions.ModifyMessageSubjectType;
import msh.zr.store.rules.actions.ModifySubjectActionItem;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Action handler for modifying the subject of a message.
 *
 * This action allows the administrator to either prepend or append text to the subject or completely
 * replace the subject.
 *
 */
@Component
public class ModifySubjectActionHandler extends JsonPayloadActionHandler<ModifySubjectActionItem> {

    public ModifySubjectActionHandler(PolicyRuleActionDetailsRepository detailsRepository, ObjectMapper objectMapper) {
        super(detailsRepository, objectMapper);
    }

    @Override public PolicyRuleActionType actionType() { return PolicyRuleActionType.MODIFY_SUBJECT; }

    @Override public String menuLabel() { return "Modify subject"; }

    @Override protected Class<ModifySubjectActionItem> dataClass() { return ModifySubjectActionItem.class; }

    /**
     * Opens the modify subject dialog showing radio group with three options and the text field.
     *
     * @param existing Existing action data, if any. If null, a new action is created.
     * @param onSave Callback invoked with the action data to be saved when the user clicks "OK".
     */
    @Override
    public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
        // Null or any data of another item type counts as a new action, so every field below falls
        // back to its default.
        ModifySubjectActionItem existingItem = existing instanceof ModifySubjectActionItem m ? m : null;

        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Modify Subject");
        wndDialog.setWidth("520px");

        RadioButtonGroup<ModifyMessageSubjectType> wndRadioGroup = new RadioButtonGroup<>();
        wndRadioGroup.setItems(ModifyMessageSubjectType.values());
        wndRadioGroup.setItemLabelGenerator(item -> item.getLabel());
        // PREPEND_TEXT is the default when there is no item or its mode is null, matching the
        // fallback in applyPreview.
        wndRadioGroup.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.mode())
                ? ModifyMessageSubjectType.PREPEND_TEXT
                : existingItem.mode());

        TextField wndTextFieldSubject = new TextField("Text");
        wndTextFieldSubject.setWidthFull();
        wndTextFieldSubject.setValue(Objects.isNull(existingItem) || Objects.isNull(existingItem.text())
                ? ""
                : existingItem.text());

        Span wndPreviewBefore = new Span();
        Span wndPreviewAfter = new Span();
        wndPreviewBefore.getStyle().set("font-family", "monospace");
        wndPreviewAfter.getStyle().set("font-family", "monospace");

        // The Before line is always the constant sample; only the After line depends on the
        // current mode and text.
        Runnable refreshPreview = () -> {
            ModifyMessageSubjectType mode = wndRadioGroup.getValue();
            String text = wndTextFieldSubject.getValue();
            wndPreviewBefore.setText("Before: " + SAMPLE_SUBJECT);
            wndPreviewAfter.setText("After:  " + applyPreview(mode, text));
        };
        // Running once here fills the preview before the user changes anything; otherwise both
        // spans start empty.
        refreshPreview.run();
        wndRadioGroup.addValueChangeListener(e -> refreshPreview.run());
        // EAGER fires a value change on each keystroke, so the preview follows typing instead of
        // waiting for blur.
        wndTextFieldSubject.setValueChangeMode(ValueChangeMode.EAGER);
        wndTextFieldSubject.addValueChangeListener(e -> refreshPreview.run());

        H4 wndPreviewLabel = new H4("Preview");
        wndPreviewLabel.getStyle().set("margin", "1rem 0 0 0");

        VerticalLayout wndDialogContent = new VerticalLayout(wndRadioGroup, wndTextFieldSubject,
                wndPreviewLabel, wndPreviewBefore, wndPreviewAfter);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Blank or whitespace-only text keeps the dialog open with an error and saves nothing.
        // Saved text is trimmed, though the preview used the raw text: "  [EXT] " is stored as
        // "[EXT]".
        wndButtonOk.addClickListener(e -> {
            String text = wndTextFieldSubject.getValue();
            if (Objects.isNull(text) || text.isBlank()) {
                wndTextFieldSubject.setInvalid(true);
                wndTextFieldSubject.setErrorMessage("Text is required");
                return;
            }
            onSave.accept(new ModifySubjectActionItem(wndRadioGroup.getValue(), text.trim()));
            wndDialog.close();
        });
        Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACTION_MODIFY_SUBJECT);

        wndDialog.open();
    }

    /**
     * Joins with a single space. With "[EXT]", PREPEND_TEXT gives "[EXT] Automatic order M223998",
     * APPEND_TEXT gives "Automatic order M223998 [EXT]", and USE_THIS gives just "[EXT]". Empty
     * text under prepend leaves a leading space.
     */
    private String applyPreview(ModifyMessageSubjectType mode, String text) {
        String safeText = Objects.isNull(text) ? "" : text;
        ModifyMessageSubjectType resolved = Objects.isNull(mode) ? ModifyMessageSubjectType.PREPEND_TEXT : mode;
        return switch (resolved) {
            case PREPEND_TEXT -> "%s %s".formatted(safeText, SAMPLE_SUBJECT);
            case APPEND_TEXT -> "%s %s".formatted(SAMPLE_SUBJECT, safeText);
            case USE_THIS -> safeText;
        };
    }

    /**
     * Used only to render the preview; it never reaches the saved item.
     */
    private static final String SAMPLE_SUBJECT = "Automatic order M223998";

}
