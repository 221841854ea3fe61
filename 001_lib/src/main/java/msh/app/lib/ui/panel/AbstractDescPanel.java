package msh.app.lib.ui.panel;

import java.io.Serial;

import javax.swing.JPanel;

import msh.app.lib.ui.DescPanelEvent;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;

/**
 * Base of the editor panels of one condition or action descriptor.
 *
 * @param <T> type of the edited descriptor
 */
public abstract class AbstractDescPanel<T> extends JPanel {

    @Serial
    private static final long serialVersionUID = 1L;

    private static final String UPDATE_CONTROLS_PROPERTY = "updateControls";

    /** The descriptor built from the panel's controls. */
    public abstract T getDesc();

    /** Text shown above the panel; empty unless the panel gives one. */
    public String getDescription() {
        return "";
    }

    public abstract String getWindowTitle();

    /** Enables the panel's controls from their values and fires a {@link DescPanelEvent}. */
    public abstract void updateControlsState();

    public OnlineHelpUrl getHelpUrl() {
        return null;
    }

    /** Hands the event to the property change listeners of the panel. */
    protected void fireUpdateControlsEvent(DescPanelEvent event) {
        firePropertyChange(UPDATE_CONTROLS_PROPERTY, null, event);
    }
}
