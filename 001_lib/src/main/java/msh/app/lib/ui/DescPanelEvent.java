package msh.app.lib.ui;

import java.io.Serial;
import java.util.EventObject;

/**
 * Sent by an editor panel whenever its controls change, telling the dialog around it whether OK may be pressed.
 */
public class DescPanelEvent extends EventObject {

    @Serial
    private static final long serialVersionUID = 1L;

    /** Whether the panel's input is complete, so the dialog may enable its OK button. */
    public boolean enableButtonOK = false;

    public DescPanelEvent(Object source) {
        super(source);
    }
}
