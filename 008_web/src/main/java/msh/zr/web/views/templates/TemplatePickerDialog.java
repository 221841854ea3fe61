/*
 * Lets the user pick one template from a list in a modal window, with a two-column grid on the
 * left driving an HTML and plain-text preview on the right. Selecting a row refreshes the preview
 * and enables Select. Double-clicking a row or pressing Select passes that item to the caller's
 * callback and closes the dialog. The row whose id equals the current template id is preselected
 * once all listeners are in place.
 */
package msh.zr.web.views.templates;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.splitlayout.SplitLayout;
import com.vaadin.flow.component.tabs.TabSheet;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.views.HtmlPreviewNoticeLine;

/** 
 * Modal dialog for choosing a template.
 * <p>The grid shows “Name / Type” and the preview shows the HTML and text content of the selected template.</p>
 */
public class TemplatePickerDialog extends Dialog {

    /**
     * Row selection here decides both what the preview shows and what Select hands to the
     * callback.
     */
    private final Grid<TemplateItem> wndGrid = new Grid<>();

    private final IFrame wndHtmlPreview = new IFrame();
    private final Pre wndTextPreview = new Pre();

    private final Button wndButtonSelect = new Button("Select");

    public TemplatePickerDialog(List<TemplateItem> items,
                                String currentTemplateId,
                                Consumer<TemplateItem> onSelect) {
        setHeaderTitle("Choose Template");
        setWidth("900px");
        setHeight("620px");

        wndGrid.addColumn(TemplateItem::getName)
                .setHeader("Name").setAutoWidth(true).setFlexGrow(1);
        wndGrid.addColumn(t -> t.getType().name())
                .setHeader("Type").setAutoWidth(true).setFlexGrow(0);
        wndGrid.setItems(items);
        wndGrid.setSizeFull();

        // On deselection the first selected item is empty, so the preview is cleared and the
        // button disabled again.
        wndGrid.addSelectionListener(e -> {
            updatePreview(e.getFirstSelectedItem().orElse(null));
            wndButtonSelect.setEnabled(e.getFirstSelectedItem().isPresent());
        });
        // Double-click does not depend on the selection or on the Select button state; it hands
        // the clicked row to the callback directly.
        wndGrid.addItemDoubleClickListener(e -> {
            onSelect.accept(e.getItem());
            close();
        });

        VerticalLayout leftPanel = new VerticalLayout(wndGrid);
        leftPanel.setSizeFull();
        leftPanel.setPadding(false);
        leftPanel.setSpacing(false);

        SplitLayout wndSplitLayout = new SplitLayout(leftPanel, buildPreview());
        wndSplitLayout.setOrientation(SplitLayout.Orientation.HORIZONTAL);
        wndSplitLayout.setSizeFull();
        // A splitter position of 40 gives the grid 40% of the width and the preview the remaining
        // 60%.
        wndSplitLayout.setSplitterPosition(40);
        add(wndSplitLayout);

        // This must run before the preselection at the end, because that preselection fires the
        // selection listener, which turns the button back on.
        wndButtonSelect.setEnabled(false);
        wndButtonSelect.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonSelect.addClickListener(e ->
                wndGrid.getSelectedItems().stream().findFirst().ifPresent(selected -> {
                    onSelect.accept(selected);
                    close();
                }));
        Button wndButtonCancel = new Button("Cancel",
                e -> close());
        getFooter().add(wndButtonCancel, wndButtonSelect);

        OnlineHelpLinks.addToDialog(this, ZrHelpPage.TEMPLATES);

        // Because the listeners are already registered, this preselection also fills the preview.
        // With a null or unmatched id nothing is selected, so the preview stays empty and Select
        // stays disabled.
        items.stream().filter(t -> t.getId().equals(currentTemplateId))
                .findFirst().ifPresent(wndGrid::select);
    }

    private Component buildPreview() {
        wndHtmlPreview.setSizeFull();
        wndHtmlPreview.getStyle().set("border", "none");
        // An empty sandbox blocks scripts and other active content in the preview
        wndHtmlPreview.getElement().setAttribute("sandbox", "");
        VerticalLayout htmlWrapper = new VerticalLayout(HtmlPreviewNoticeLine.create(), wndHtmlPreview);
        htmlWrapper.setSizeFull();
        htmlWrapper.setPadding(false);
        htmlWrapper.setSpacing(false);
        htmlWrapper.expand(wndHtmlPreview);

        // pre-wrap keeps line breaks and spaces but still wraps long lines, and overflow-wrap
        // anywhere breaks unbroken strings so they cannot widen the pane.
        wndTextPreview.getStyle()
                .set("white-space", "pre-wrap")
                .set("overflow-wrap", "anywhere")
                .set("font-family", "monospace")
                .set("margin", "0");
        VerticalLayout textWrapper = new VerticalLayout(wndTextPreview);
        textWrapper.setSizeFull();
        textWrapper.setPadding(true);
        textWrapper.getStyle().set("overflow", "auto");

        TabSheet wndTabSheet = new TabSheet();
        wndTabSheet.add("Html", htmlWrapper);
        wndTabSheet.add("Text", textWrapper);
        wndTabSheet.setSizeFull();
        return wndTabSheet;
    }

    private void updatePreview(TemplateItem item) {
        if (Objects.isNull(item)) {
            // srcdoc holds the frame's inline HTML, so setting it to an empty string blanks the
            // frame.
            wndHtmlPreview.getElement().setAttribute("srcdoc", "");
            wndTextPreview.setText("");
            return;
        }
        // Null HTML or text content is shown as empty rather than passed on as null.
        wndHtmlPreview.getElement().setAttribute("srcdoc",
                Optional.ofNullable(item.getHtmlContent()).orElse(""));
        wndTextPreview.setText(Optional.ofNullable(item.getTextContent()).orElse(""));
    }
}
