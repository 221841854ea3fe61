/*
 * Previews a template in two tabs: the HTML is rendered in a read-only editor pane and the plain
 * text is shown in a read-only text area. The tabbed pane is handed out by $$$getRootComponent$$$,
 * and setPreviewContent fills both tabs at once.
 */
package msh.app.lib.ui.template;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Read-only preview of a template: its Html part rendered, and its plain text part.
 */
public class PanelTemplatesPreview {

    private final JEditorPane wndEditorHtml = new JEditorPane("text/html", "");

    private final JTextArea wndTextAreaText = new JTextArea();

    private final JTabbedPane panelBackground = new JTabbedPane();

    public PanelTemplatesPreview() {
        wndEditorHtml.setEditable(false);
        wndTextAreaText.setEditable(false);
        panelBackground.addTab("Html", new JScrollPane(wndEditorHtml));
        panelBackground.addTab("Text", new JScrollPane(wndTextAreaText));
    }

    public void setPreviewContent(String html, String text) {
        wndEditorHtml.setText(html == null ? "" : html);
        // Moving the caret to the start scrolls each view back to the top after new content is
        // set.
        wndEditorHtml.setCaretPosition(0);
        wndTextAreaText.setText(text == null ? "" : text);
        wndTextAreaText.setCaretPosition(0);
    }

    public JComponent $$$getRootComponent$$$() {
        return panelBackground;
    }
}
