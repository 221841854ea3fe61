package msh.lib.ui.ctl;

import java.util.prefs.Preferences;

import javax.swing.JSplitPane;

import msh.lib.base.iface.IContext;

/**
 * A split pane whose divider position is kept in the user's preferences under a key
 */
public class CtlSplitPane extends JSplitPane
{
	private static final long serialVersionUID = 1L;

	public CtlSplitPane(IContext context, String prefsKey, int defaultDivider)
	{
		Preferences pref = Preferences.userRoot().node(CtlSplitPane.class.getName());
		String key = prefsKey + ".dividerLocation";
		setDividerLocation(pref.getInt(key, defaultDivider));
		addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, evt -> pref.putInt(key, getDividerLocation()));
	}
}
