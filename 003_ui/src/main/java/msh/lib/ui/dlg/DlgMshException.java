package msh.lib.ui.dlg;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import lombok.experimental.UtilityClass;
import msh.lib.base.iface.IContext;

/**
 * Shows an exception to the user in an error dialog
 */
@UtilityClass
public class DlgMshException
{
	public static void showDialog(IContext context, Exception ex)
	{
		showDialog(context, ex, "Error");
	}

	/**
	 * The dialog is centred on the application's frame when the context holds one
	 */
	public static void showDialog(IContext context, Exception ex, String title)
	{
		JFrame parent = context == null ? null : context.get(JFrame.class);
		JOptionPane.showMessageDialog(parent, ex.getMessage(), title, JOptionPane.ERROR_MESSAGE);
	}
}
