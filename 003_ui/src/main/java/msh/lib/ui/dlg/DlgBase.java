package msh.lib.ui.dlg;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A base class for modal dialogs: derived dialogs lay out their controls in contentPanel
 */
public class DlgBase extends JDialog
{
	private static final long serialVersionUID = 1L;

	/// Panel that holds the controls of the dialog.
	protected final JPanel contentPanel = new JPanel();

	public DlgBase(JFrame parent)
	{
		super(parent, true);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		setLocationRelativeTo(parent);
	}

	/**
	 * Closes the dialog
	 * @param result How the dialog was closed
	 */
	protected void close(DialogResult result) throws Exception
	{
		setVisible(false);
		dispose();
	}
}
