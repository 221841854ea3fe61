/*
 * Builds the dialog that sets up a subject-rewrite action, with fields for a regular expression
 * and its replacement. A live preview shows the effect on a fixed sample subject and is refreshed
 * on every keystroke in either field. OK rejects a blank or uncompilable expression and otherwise
 * passes a RewriteSubjectActionItem to onSave before closing. Passing in an existing item of that
 * type prefills both fields.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.store.rules.actions.RewriteSubjectActionItem;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

/**
 * Handler for {@link PolicyRuleActionType#REWRITE_SUBJECT}: substitute matched text in the Subject
 * header.
 */
@Component
public class RewriteSubjectActionHandler
        extends JsonPayloadActionHandler<RewriteSubjectActionItem> {

    /**
     * Used only to build the preview text; it never reaches the saved item.
     */
    private static final String SAMPLE_SUBJECT = "Automatic order M223998";

    public RewriteSubjectActionHandler(
            PolicyRuleActionDetailsRepository repository, ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    @Override
    public PolicyRuleActionType actionType() {
        return PolicyRuleActionType.REWRITE_SUBJECT;
    }

    @Override
    public String menuLabel() {
        return "Rewrite subject";
    }

    @Override
    protected Class<RewriteSubjectActionItem> dataClass() {
        return RewriteSubjectActionItem.class;
    }

    @Override
    public void openDialog(
            PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
        // Any other payload type, or null, opens the dialog with empty fields.
        final RewriteSubjectActionItem existingRewrite =
                existing instanceof RewriteSubjectActionItem r ? r : null;
        final Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Rewrite Subject");
        wndDialog.setWidth("520px");

        final TextField wndTextFieldRegex = new TextField("Regular expression");
        wndTextFieldRegex.setWidthFull();
        wndTextFieldRegex.setValue(
                Objects.isNull(existingRewrite) || Objects.isNull(existingRewrite.regex())
                        ? ""
                        : existingRewrite.regex());

        final TextField wndTextFieldReplaceWith = new TextField("Replace with");
        wndTextFieldReplaceWith.setWidthFull();
        wndTextFieldReplaceWith.setValue(
                Objects.isNull(existingRewrite) || Objects.isNull(existingRewrite.replaceWith())
                        ? ""
                        : existingRewrite.replaceWith());

        final Span wndPreviewBefore = new Span();
        final Span wndPreviewAfter = new Span();
        wndPreviewBefore.getStyle().set("font-family", "monospace");
        wndPreviewAfter.getStyle().set("font-family", "monospace");
        // Run once right away so both preview lines show content before the user types anything.
        final Runnable refreshPreview = () -> {
            wndPreviewBefore.setText("Before: " + SAMPLE_SUBJECT);
            wndPreviewAfter.setText(
                    "After:  "
                            + applyPreview(
                                    wndTextFieldRegex.getValue(), wndTextFieldReplaceWith.getValue()));
        };
        refreshPreview.run();
        // EAGER sends a value change on each keystroke rather than on blur, which makes the
        // preview follow typing.
        wndTextFieldRegex.setValueChangeMode(ValueChangeMode.EAGER);
        wndTextFieldRegex.addValueChangeListener(e -> refreshPreview.run());
        wndTextFieldReplaceWith.setValueChangeMode(ValueChangeMode.EAGER);
        wndTextFieldReplaceWith.addValueChangeListener(e -> refreshPreview.run());

        final H4 wndPreviewLabel = new H4("Preview");
        wndPreviewLabel.getStyle().set("margin", "1rem 0 0 0");

        final VerticalLayout wndDialogContent = new VerticalLayout(
                wndTextFieldRegex,
                wndTextFieldReplaceWith,
                wndPreviewLabel,
                wndPreviewBefore,
                wndPreviewAfter);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        final Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(
                e -> {
                    final String regex = wndTextFieldRegex.getValue();
                    // The expression is checked but not trimmed, because leading or trailing
                    // spaces may be part of the pattern.
                    if (Objects.isNull(regex) || regex.isBlank()) {
                        wndTextFieldRegex.setInvalid(true);
                        wndTextFieldRegex.setErrorMessage("Regular expression is required");
                        return;
                    }
                    // Compiled only to validate it; the Pattern is discarded and the raw string is
                    // saved.
                    try {
                        Pattern.compile(regex);
                    } catch (final PatternSyntaxException ex) {
                        wndTextFieldRegex.setInvalid(true);
                        // getDescription gives the parser's message without the pattern and caret
                        // marker that getMessage adds.
                        wndTextFieldRegex.setErrorMessage("Invalid regex: " + ex.getDescription());
                        return;
                    }
                    // An empty replacement is allowed and deletes every match.
                    final String replaceWith =
                            Objects.isNull(wndTextFieldReplaceWith.getValue())
                                    ? ""
                                    : wndTextFieldReplaceWith.getValue();
                    onSave.accept(new RewriteSubjectActionItem(regex, replaceWith));
                    wndDialog.close();
                });
        final Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        msh.zr.web.help.OnlineHelpLinks.addToDialog(wndDialog, msh.zr.web.help.ZrHelpPage.ACTION_REWRITE_SUBJECT);
        wndDialog.open();
    }

    /**
     * Returns the sample unchanged for a blank expression. Otherwise it uses String.replaceAll,
     * where $n in the replacement refers to a capture group: "M(\\d+)" with "#$1" gives "Automatic
     * order #223998". Any exception falls back to the marker text. This covers both a bad pattern
     * and a bad group reference in the replacement, such as "$2" here, which throws
     * IndexOutOfBoundsException.
     */
    private String applyPreview(String regex, String replaceWith) {
        if (Objects.isNull(regex) || regex.isBlank()) {
            return SAMPLE_SUBJECT;
        }
        final String safeReplace = Objects.isNull(replaceWith) ? "" : replaceWith;
        try {
            return SAMPLE_SUBJECT.replaceAll(regex, safeReplace);
        } catch (final Exception ex) {
            return "(invalid regex)";
        }
    }
}
