package msh.lib.ui.tree;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

import msh.lib.base.iface.IDisposable;
import msh.lib.ui.panel.iface.IContentPanel;

/**
 * A base class for tree nodes of the UI framework
 */
public abstract class MshTreeNode extends DefaultMutableTreeNode implements IDisposable
{
	private static final long serialVersionUID = 1806835445637302054L;
	
	/// Indicates whether the node contains dirty content
	private boolean dirty = false;

	/**
	 * Gets the content panel that is associated to the node.
	 * @return The associated content panel (or null)
	 */
	public IContentPanel getContentPanel()
	{
		// By default a node has no panel. Callers must handle null.
		return null;
	}

	/**
	 * Gets the popup menu for the node
	 * @return The popup menu
	 */
	public JPopupMenu getPopupMenu()
	{
		// To be overriden in derived classes
		return null; 
	}
	
	/**
	 * Gets whether the tree node contains dirty content
	 * @return Whether the tree node contains dirty content.
	 */
	public boolean isDirty()
	{
		return dirty;
	}
	
	/**
	 * Sets whether the tree node contains diry content.
	 * @param flag Whether the tree node contains diry content.
	 * @throws Exception  Currently not in use.
	 */
	public void setDirty(boolean flag) throws Exception
	{
		// Only the flag is stored. Parents, children and content panels are not updated.
		this.dirty = flag;
	}
	
	/**
	 * Destroys the resources in use by the tree node.
	 */
	@Override
	public void dispose()
	{
		// To be overriden in derived classes
	}
	
	/**
	 * Updates the tree node.
	 */
	public void update()
	{
		// To be overriden in derived classes
	}
	
	/**
	 * Gets the icon of the tree node.
	 * @return Icon for the tree node.
	 */
	public Icon getIcon()
	{
		// Null means no node-specific icon.
		return null;
	}
	
	/**
	 * Gets the tooltip for the tree node.
	 * @return The tooltip to be displayed for the node.
	 */
	public String getTooltip()
	{
		// Null means no tooltip is shown.
		return null;
	}
	
	/**
	 * Formats the rules counter text.
	 * @param rulesName The name of the rule set
	 * @param rulesActive  Indicates whether the rule set is activated.
	 * @param numberOfActiveRules Current number of active rules in the set.
	 * @param numberOfAllRules Number of all rules in the set.
	 * @return The formatted text.
	 */
	protected String formatEnabledRulesCount(String rulesName, boolean rulesActive, long numberOfActiveRules, long numberOfAllRules)
	{
		// Check whether the rule set is disabled
		String rulesDisabledText = rulesActive ? "" : " (disabled)";
		
		// formatEnabledRulesCount("Filter", false, 3, 10) gives "<html>Filter <font
		// color='gray'>[3/10] (disabled)</font></html>". The html prefix makes Swing components
		// render the markup. rulesName is inserted as given.
		return "<html>%s <font color='gray'>[%d/%d]%s</font></html>".formatted(rulesName, numberOfActiveRules, numberOfAllRules, rulesDisabledText);
	}
}
