/*
 * Builds a single-column Swing form by stacking labels, hints and controls into a GridBagLayout
 * panel, one grid row per component. Every public method ends in add, which takes the next row
 * from a shared counter and pads the left by 8 plus the indent. Callers add items in display order
 * and call done last; it appends a vertically stretching filler so the content stays at the top.
 */
package msh.app.lib.ui.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class VerticalForm {
    private final JPanel wndPanel = new JPanel(new GridBagLayout());
    /**
     * Next free grid row, advanced each time constraints are built, including for the filler.
     */
    private int row;

    public void field(String text, JComponent control) {
        field(text, control, 0);
    }

    public void field(String text, JComponent control, int indent) {
        label(text, control, indent);
        row(control, true, indent);
    }

    public void item(String text, JComponent control) {
        label(text, control, 0);
        row(control, false, 0);
    }

    public void label(String text, JComponent control) {
        label(text, control, 0);
    }

    public void label(String text, JComponent control, int indent) {
        final var wndLabel = new JLabel(text);
        wndLabel.setLabelFor(control);

        // A top inset of 8 and a bottom inset of 0 separate the label from the row above and keep
        // it close to its control on the next row.
        add(wndLabel, false, indent, 8, 0);
    }

    public void hint(String text) {
        hint(text, 0);
    }

    public void hint(String text, int indent) {
        // Wrapping the text in html tags makes JLabel render it as HTML.
        final var wndLabel = new JLabel("<html>" + text + "</html>");
        wndLabel.setForeground(UIManager.getColor("Label.disabledForeground"));

        add(wndLabel, true, indent, 2, 0);
    }

    public void row(JComponent component, boolean stretch) {
        row(component, stretch, 0);
    }

    public void row(JComponent component, boolean stretch, int indent) {
        add(component, stretch, indent, 2, 2);
    }

    public JPanel done() {
        // empty filler panel takes up the remaining vertical space
        final var constraints = constraints(false, 0, 0, 0);
        constraints.weighty = 1;

        wndPanel.add(new JPanel(), constraints);

        return wndPanel;
    }

    private void add(JComponent component, boolean stretch, int indent, int top, int bottom) {
        wndPanel.add(component, constraints(stretch, indent, top, bottom));
    }

    private GridBagConstraints constraints(boolean stretch, int indent, int top, int bottom) {
        final var constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = row++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = stretch ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        constraints.weightx = 1;
        // With an indent of 16, the insets are 24 on the left and 8 on the right.
        constraints.insets = new Insets(top, 8 + indent, bottom, 8);

        return constraints;
    }
}
