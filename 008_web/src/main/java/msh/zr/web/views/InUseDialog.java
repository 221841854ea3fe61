package msh.zr.web.views;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;

import lombok.experimental.UtilityClass;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;

/**
 * The "cannot remove" dialog. It lists the rules that still use the record.
 */
@UtilityClass
public final class InUseDialog
{
    public static final String TITLE = "Cannot remove";

    /**
     * Opens the dialog, with the online help button for {@code helpPage}.
     *
     * @param what noun for the record, lower case: "template" or "domain"
     * @param rules the rule names that use it
     * @param helpPage page appearing in the online help
     * @return the opened dialog
     */
    public static Dialog open(String what, List<String> rules, ZrHelpPage helpPage)
    {
        var wndDialog = new Dialog();
        wndDialog.setHeaderTitle(TITLE);

        // what is inserted into the sentence exactly as passed.
        var wndContent = new VerticalLayout(
                new Span("These rules use %s. Change or remove the rules first:".formatted(what)));
        // Each rule name gets its own bold line, in list order. Duplicates repeat, and an empty
        // list leaves only the sentence.
        rules.forEach(rule ->
        {
            var wndSpanRule = new Span(rule);
            wndSpanRule.getStyle().set("font-weight", "bold");
            wndContent.add(wndSpanRule);
        });
        wndContent.setPadding(false);
        wndContent.setSpacing(false);
        wndDialog.add(wndContent);

        // OK is the only button and only closes the dialog. Nothing is removed from here.
        var wndButtonOk = new Button("OK", e -> wndDialog.close());
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndDialog.getFooter().add(wndButtonOk);

        OnlineHelpLinks.addToDialog(wndDialog, helpPage);

        wndDialog.open();

        return wndDialog;
    }
}
