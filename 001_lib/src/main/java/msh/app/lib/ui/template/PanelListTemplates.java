/*
 * Wraps a single-selection list of templates in a scroll pane, which callers take from
 * $$$getRootComponent$$$. The model holds the Template records themselves while the renderer shows
 * only their names, so selection works by template id. Callers fill the list with
 * setTemplatesDescCollection, select a template with selectTemplateWithId, and read the choice
 * through getSelectedTemplateId or their selection listeners.
 */
package msh.app.lib.ui.template;

import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;

/**
 * List of the templates of a collection, by name, with one selectable.
 */
public class PanelListTemplates {

    private final DefaultListModel<Template> model = new DefaultListModel<>();

    private final JList<Template> wndListTemplates = new JList<>(model);

    private final JScrollPane panelBackground = new JScrollPane(wndListTemplates);

    public PanelListTemplates() {
        wndListTemplates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The default renderer receives the name instead of the record, so each row shows the
        // template's name rather than the record's toString.
        wndListTemplates.setCellRenderer((list, template, index, selected, focused) -> new DefaultListCellRenderer()
                .getListCellRendererComponent(list, template.name(), index, selected, focused));
    }

    public void addSelectionListener(ListSelectionListener listener) {
        wndListTemplates.addListSelectionListener(listener);
    }

    public Optional<String> getSelectedTemplateId() {
        return Optional.ofNullable(wndListTemplates.getSelectedValue()).map(Template::id);
    }

    /** Replaces the listed templates; null lists none. */
    public void setTemplatesDescCollection(TemplateCollection templates) {
        // Clearing first makes the list mirror only the new collection, in the order its templates
        // were put.
        model.clear();
        if (templates != null) {
            templates.getTemplates().forEach(model::addElement);
        }
    }

    /** Selects the template with the id; an unknown id clears the selection. */
    public void selectTemplateWithId(String templateId) {
        wndListTemplates.clearSelection();
        for (int i = 0; i < model.size(); i++) {
            // The model is filled only from a TemplateCollection, whose ids are unique keys, so at
            // most one row matches.
            if (model.get(i).id().equals(templateId)) {
                wndListTemplates.setSelectedIndex(i);
                wndListTemplates.ensureIndexIsVisible(i);
            }
        }
    }

    public JComponent $$$getRootComponent$$$() {
        return panelBackground;
    }
}
