package msh.lib.ui;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.prefs.Preferences;

import msh.lib.base.iface.IContext;

/**
 * Keeps the bounds of a window in the user's preferences: restores them now and stores them on every move or
 * resize
 */
public class WindowPersistState
{
	private final Preferences pref;

	private final Window window;

	public WindowPersistState(IContext context, Window window)
	{
		this.window = window;
		this.pref = Preferences.userRoot().node(window.getClass().getName());
		// A window shown for the first time keeps the bounds its layout gives.
		if (pref.getInt("width", 0) > 0)
			window.setBounds(pref.getInt("x", 0), pref.getInt("y", 0), pref.getInt("width", 0), pref.getInt("height", 0));
		window.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentMoved(ComponentEvent e)
			{
				save();
			}

			@Override
			public void componentResized(ComponentEvent e)
			{
				save();
			}
		});
	}

	private void save()
	{
		var bounds = window.getBounds();
		pref.putInt("x", bounds.x);
		pref.putInt("y", bounds.y);
		pref.putInt("width", bounds.width);
		pref.putInt("height", bounds.height);
	}
}
