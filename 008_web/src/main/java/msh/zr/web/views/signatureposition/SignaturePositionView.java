/*
 * Admin page with two PatternSection instances, one per pattern kind, each keeping a local row
 * list wrapped by its own ListDataProvider. Add, edit and remove change that list, refresh the
 * provider, then save the whole value list for the kind through persist. Restore defaults instead
 * fills the list from what service.restoreDefaults returns, without going through persist. Each
 * row gets a fresh random UUID string as its id whenever rows are built.
 */
package msh.zr.web.views.signatureposition;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.SignaturePositionService;
import msh.zr.web.views.MainLayout;

/// CRUD for the regular expressions that detect where a previous conversation begins
/// in a reply or forward, so the signature is inserted in the correct place.
///
/// Two independent pattern sets, `HTML` and `PLAIN`, each stores regular expressions.
/// Adding, editing and removing are persisted immediately; the "Restore defaults" button
/// replaces the entries of a set with its defaults, wiping user edits.
@Route(value = "signature-position", layout = MainLayout.class)
@PageTitle("Signature Position - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class SignaturePositionView extends VerticalLayout implements BeforeEnterObserver {

    private final SignaturePositionService service;

    /**
     * The first argument is the kind key passed to every service call for this section; the second
     * only labels the text field in the edit dialog.
     */
    private final PatternSection htmlSection = new PatternSection("HTML", "Html code");
    private final PatternSection plainSection = new PatternSection("PLAIN", "Text");

    public SignaturePositionView(SignaturePositionService service) {
        this.service = service;

        setSizeFull();

        Span wndHint = new Span("Reply and forward separators detect where a previous "
                + "conversation begins so the signature is inserted in the correct place. Patterns "
                + "are regular expressions.");
        wndHint.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        wndHint.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");

        add(OnlineHelpLinks.header("Signature Position", ZrHelpPage.SIGNATURE_POSITION),
                wndHint,
                htmlSection.build("Html Positioning"),
                plainSection.build("Text Positioning"));
    }

    /**
     * Loading here rather than in the constructor re-reads both sets on every navigation into the
     * view, dropping the previous rows and selection.
     */
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        htmlSection.load();
        plainSection.load();
    }

    /// Modal yes/no confirmation used by destructive actions (delete, restore defaults).
    private void confirm(String message, Runnable onConfirm) {
        // A new dialog is built on each call. Yes closes it before running the action, so the
        // dialog is already closed even if onConfirm throws. No only closes it, and onConfirm
        // never runs.
        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Confirm");
        wndDialog.add(new Span(message));

        Button wndButtonYes = new Button("Yes", e -> {
            wndDialog.close();
            onConfirm.run();
        });
        wndButtonYes.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        Button wndButtonNo = new Button("No", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonNo, wndButtonYes);
        OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.SIGNATURE_POSITION);
        wndDialog.open();
    }

    /**
     * Ids are made again on every load and never reach the service, since persist sends only the
     * values.
     */
    private static String newId() {
        return UUID.randomUUID().toString();
    }

    /// One pattern block (Html or Text): its own grid + action toolbar, backed by its own
    /// `ListDataProvider`. Each section owns its selection and persists its own kind after
    /// adding, editing or removing an entry.
    private final class PatternSection {

        private final String kind;
        private final String inputLabel;

        /**
         * rows is the backing list of dataProvider. Code changes it directly and must call
         * refreshAll afterwards for the grid to show the change.
         */
        private final List<PatternRow> rows = new ArrayList<>();
        private final ListDataProvider<PatternRow> dataProvider = new ListDataProvider<>(rows);
        private final Grid<PatternRow> wndGrid = new Grid<>();

        /**
         * Both buttons are assigned in build, and the selection listener and load rely on build
         * having run first.
         */
        private Button wndButtonEdit;
        private Button wndButtonRemove;

        private PatternSection(String kind, String inputLabel) {
            this.kind = kind;
            this.inputLabel = inputLabel;
        }

        private Component build(String title) {
            Button wndButtonAdd = new Button("Add...", VaadinIcon.PLUS.create());
            // Passing null selects add mode; Edit and a double-click pass an existing row instead.
            wndButtonAdd.addClickListener(e -> openEditDialog(null));

            wndButtonEdit = new Button("Edit...", VaadinIcon.EDIT.create());
            wndButtonEdit.setEnabled(false);
            wndButtonEdit.addClickListener(e ->
                    wndGrid.getSelectedItems().stream().findFirst().ifPresent(this::openEditDialog));

            wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
            wndButtonRemove.setEnabled(false);
            wndButtonRemove.addClickListener(e ->
                    wndGrid.getSelectedItems().stream().findFirst().ifPresent(this::removeRow));

            Button wndButtonRestore = new Button("Restore defaults", VaadinIcon.REFRESH.create());
            wndButtonRestore.addClickListener(e -> restoreDefaults());

            HorizontalLayout wndToolbar = new HorizontalLayout(wndButtonAdd, wndButtonEdit, wndButtonRemove, wndButtonRestore);
            wndToolbar.setAlignItems(FlexComponent.Alignment.CENTER);

            // Span sets the pattern as text, not HTML, so characters such as < or & in a regex
            // show literally.
            wndGrid.addComponentColumn(item -> {
                        Span wndSpan = new Span(item.getValue());
                        wndSpan.getStyle().set("font-family", "monospace");
                        wndSpan.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");
                        return wndSpan;
                    })
                    .setHeader("Pattern")
                    .setAutoWidth(true);
            wndGrid.setDataProvider(dataProvider);
            wndGrid.setHeight("220px");
            wndGrid.addItemDoubleClickListener(e -> openEditDialog(e.getItem()));
            // Edit and Remove follow the selection. They start disabled and are disabled again
            // whenever deselectAll clears the selection after load, remove or restore.
            wndGrid.addSelectionListener(e -> {
                boolean hasSelection = e.getFirstSelectedItem().isPresent();
                wndButtonEdit.setEnabled(hasSelection);
                wndButtonRemove.setEnabled(hasSelection);
            });

            VerticalLayout section = new VerticalLayout(buildTitle(title), wndToolbar, wndGrid);
            section.setPadding(true);
            section.setSpacing(true);
            section.getStyle().set("border", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)")
                   .set("border-radius", "var(--vaadin-radius-m, 8px)");
            return section;
        }

        private H4 buildTitle(String title) {
            H4 wndTitle = new H4(title);
            wndTitle.getStyle().set("margin", "0 0 8px 0");
            return wndTitle;
        }

        /// Loads this kind's patterns.
        private void load() {
            // Clearing first stops repeated navigations from appending duplicates. deselectAll
            // then drops any selection that pointed at the old row objects.
            rows.clear();
            service.getPatterns(kind).forEach(value -> rows.add(new PatternRow(newId(), value)));
            dataProvider.refreshAll();
            wndGrid.deselectAll();
        }

        /// Persists this kind's current list.
        private void persist() {
            // Sends the full ordered list of values for this kind, not just the change. For
            // example, rows [a, b] after adding c are saved as [a, b, c].
            service.savePatterns(kind, rows.stream().map(PatternRow::getValue).toList());
        }

        /// Single-field add/edit dialog. `existing == null` adds a new entry; otherwise it
        /// edits the row in place. Saving persists this section immediately.
        private void openEditDialog(PatternRow existing) {
            Dialog wndDialog = new Dialog();
            wndDialog.setHeaderTitle(Objects.isNull(existing) ? "Add separator" : "Edit separator");
            wndDialog.setWidth("640px");

            TextField wndTextField = new TextField(inputLabel);
            wndTextField.setWidthFull();
            wndTextField.setValue(Objects.isNull(existing) ? "" : existing.getValue());
            wndDialog.add(new VerticalLayout(wndTextField));

            Button wndButtonOk = new Button("OK");
            wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            // A blank value keeps the dialog open with an error and changes nothing. Any other
            // value is stored exactly as typed, so " x " keeps its spaces.
            wndButtonOk.addClickListener(e -> {
                String value = wndTextField.getValue();
                if (Objects.isNull(value) || value.isBlank()) {
                    wndTextField.setInvalid(true);
                    wndTextField.setErrorMessage("Value is required");
                    return;
                }
                if (Objects.isNull(existing)) {
                    rows.add(new PatternRow(newId(), value));
                } else {
                    // The existing row object is changed in place, so it keeps its position in the
                    // list and stays selected.
                    existing.setValue(value);
                }
                dataProvider.refreshAll();
                // persist runs after the local change, so the saved list includes the new or
                // edited value.
                persist();
                wndDialog.close();
            });
            Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
            wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
            OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.SIGNATURE_POSITION);
            wndDialog.open();
        }

        private void removeRow(PatternRow row) {
            confirm("Are you sure you want to remove the selected separator?", () -> {
                // The row removed is the one that was selected when Remove was clicked;
                // deselectAll then disables Edit and Remove.
                rows.remove(row);
                wndGrid.deselectAll();
                dataProvider.refreshAll();
                persist();
            });
        }

        private void restoreDefaults() {
            // The selection is cleared because the old row objects are gone; the new values come
            // straight from the service call, and the grid is refreshed afterwards.
            confirm("Restore the default separators? Your custom entries will be replaced.", () -> {
                rows.clear();
                service.restoreDefaults(kind).forEach(value -> rows.add(new PatternRow(newId(), value)));
                wndGrid.deselectAll();
                dataProvider.refreshAll();
            });
        }
    }
}
