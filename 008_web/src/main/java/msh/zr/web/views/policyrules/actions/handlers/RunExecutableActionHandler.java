/*
 * Builds the dialog that sets up a run-executable action, with fields for the program path and
 * arguments and a "Wait for finish" checkbox. A hint shows the run timeout, read from
 * SystemProcessRunnerService.DEFAULT_RUN_TIMEOUT. OK requires a non-blank path and passes a
 * RunExecutableActionItem to onSave, with path and arguments trimmed and the checkbox stored
 * inverted as the async flag. Passing in an existing item of that type prefills all three inputs.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.action.SystemProcessRunnerService;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.store.rules.actions.RunExecutableActionItem;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.repository.master.PolicyRuleActionDetailsRepository;

import org.springframework.stereotype.Component;

@Component
public class RunExecutableActionHandler
        extends JsonPayloadActionHandler<RunExecutableActionItem> {


    public RunExecutableActionHandler(PolicyRuleActionDetailsRepository repository, ObjectMapper objectMapper) {
        super(repository, objectMapper);
    }

    /**
     * Lets stored items with null path or arguments prefill the text fields, which do not accept
     * null, with an empty string.
     */
    private static String nullToEmpty(String value) {
        return Objects.isNull(value) ? "" : value;
    }

    @Override
    public PolicyRuleActionType actionType() {
        return PolicyRuleActionType.RUN_EXECUTABLE;
    }

    @Override
    public String menuLabel() {
        return "Run executable";
    }

    @Override
    protected Class<RunExecutableActionItem> dataClass() {
        return RunExecutableActionItem.class;
    }

    @Override
    public void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave) {
        // A null or differently typed payload opens a blank dialog.
        final RunExecutableActionItem existingItem =
                existing instanceof RunExecutableActionItem m ? m : null;
        final Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Run executable");
        wndDialog.setWidth("520px");

        final TextField wndTextFieldPath = new TextField("Executable path");
        wndTextFieldPath.setWidthFull();
        wndTextFieldPath.setPlaceholder("notify.sh");
        wndTextFieldPath.setHelperText(
                "A file in the scripts directory set on the milter server (-scripts-dir), e.g. "
                        + "notify.sh. Without that directory the program does not run.");
        wndTextFieldPath.setValue(
                Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.path()));

        final TextField wndTextFieldArgs = new TextField("Arguments");
        wndTextFieldArgs.setWidthFull();
        wndTextFieldArgs.setPlaceholder("--subject={message:subject}");
        wndTextFieldArgs.setHelperText(
                "You can use variables, for example {message:subject}.");
        wndTextFieldArgs.setValue(
                Objects.isNull(existingItem) ? "" : nullToEmpty(existingItem.args()));

        final com.vaadin.flow.component.checkbox.Checkbox wndCheckboxWait =
                new com.vaadin.flow.component.checkbox.Checkbox("Wait for finish");
        // Checked only when an existing item has async false. A new action starts unchecked, so it
        // saves as async unless the user opts to wait.
        wndCheckboxWait.setValue(Objects.nonNull(existingItem) && !existingItem.async());

        // formatted binds tighter than +, so it applies only to the first literal, which holds the
        // %d. With a 30-second timeout the text reads "...stopped after 30 seconds...".
        final Span wndSpanWaitHint = new Span(
                "The program is stopped after %d seconds. Without Wait for finish the message does"
                        .formatted(SystemProcessRunnerService.DEFAULT_RUN_TIMEOUT.toSeconds())
                        + " not wait for it and its result goes to the server log.");
        wndSpanWaitHint.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");

        // blank spacer line below the hint
        final Span emptyField = new Span();
        // A non-breaking space is used because a plain space would collapse in HTML, leaving the
        // span with no height.
        emptyField.setText("\u00a0");

        final VerticalLayout wndDialogContent =
                new VerticalLayout(
                        wndTextFieldPath,
                        wndTextFieldArgs,
                        wndCheckboxWait,
                        wndSpanWaitHint,
                        emptyField);
        wndDialogContent.setPadding(false);
        wndDialogContent.setSpacing(false);
        wndDialog.add(wndDialogContent);

        final Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(
                e -> {
                    // Only the path is required; blank arguments are saved as an empty string.
                    final String path = wndTextFieldPath.getValue();
                    if (Objects.isNull(path) || path.isBlank()) {
                        wndTextFieldPath.setInvalid(true);
                        wndTextFieldPath.setErrorMessage("Executable path is required");
                        return;
                    }
                    onSave.accept(
                            new RunExecutableActionItem(
                                    path.trim(),
                                    nullToEmpty(wndTextFieldArgs.getValue()).trim(),
                                    // UI "Wait for finish" → payload async (inverse of the checkbox)
                                    !wndCheckboxWait.getValue()));
                    wndDialog.close();
                });
        // Cancel closes without calling onSave, so the existing action stays unchanged.
        final Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
        msh.zr.web.help.OnlineHelpLinks.addToDialog(wndDialog, msh.zr.web.help.ZrHelpPage.ACTION_RUN_EXECUTABLE);
        wndDialog.open();
    }
}
