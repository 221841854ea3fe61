package msh.zr.web.views;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;

import java.util.List;

import lombok.experimental.UtilityClass;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;

/**
 * The "really remove?" confirmation, shared by the list views.
 */
@UtilityClass
public final class ConfirmRemoveDialog
{
    public static final String TITLE = "Confirm";

    public static final String YES = "Yes";

    public static final String NO = "No";

    /**
     * The confirmation question for a SELECTION. It names the record when only one
     * is meant, otherwise it gives the count.
     *
     * @param what       the record noun, singular — "policy rule"
     * @param whatPlural the record noun, plural — "policy rules"
     * @param names      the record names
     */
    public static String selectionMessage(String what, String whatPlural, List<String> names)
    {
        // Only a list of exactly one name gets the named form. Any other size, including zero,
        // gets the count form. For example, 3 names give "remove 3 selected policy rules".
        return names.size() == 1
               ? "Are you sure you want to remove %s \"%s\"?".formatted(what, names.getFirst())
               : "Are you sure you want to remove %d selected %s?".formatted(names.size(), whatPlural);
    }

    /** The confirmation question for ALL records. */
    public static String allMessage(String whatPlural)
    {
        // whatPlural is inserted as given, for example "Are you sure you want to remove all
        // domains?".
        return "Are you sure you want to remove all %s?".formatted(whatPlural);
    }

    /**
     * Opens the confirmation. Yes runs {@code onConfirm}, No only closes the dialog.
     *
     * <p>The dialog carries the online help button for {@code helpPage}.
     *
     * @return the opened dialog
     */
    public static Dialog open(String message, ZrHelpPage helpPage, Runnable onConfirm)
    {
        var wndDialog = new Dialog();
        wndDialog.setHeaderTitle(TITLE);
        wndDialog.add(new Span(message));

        var wndButtonYes = new Button(YES, e ->
        {
            // The dialog closes before onConfirm runs. It is therefore already gone if the
            // callback throws or opens a dialog of its own.
            wndDialog.close();
            onConfirm.run();
        });
        // The primary and error variants mark Yes as the destructive choice.
        wndButtonYes.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);

        var wndButtonNo = new Button(NO, e -> wndDialog.close());

        // The footer order is No first, then Yes.
        wndDialog.getFooter().add(wndButtonNo, wndButtonYes);
        OnlineHelpLinks.addToDialog(wndDialog, helpPage);
        wndDialog.open();

        return wndDialog;
    }
}
