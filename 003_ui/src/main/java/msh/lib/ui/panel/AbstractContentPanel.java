/*
 * Base Swing panel that holds a ContentPanelInfo state, reports each state change to an optional
 * parent container, and routes dispatched commands to handler methods of the concrete subclass.
 * All state changes go through the two-argument setContentPanelInfo, which stores the value, tells
 * the parent, then picks an enable flag from the state. setDirty only moves a NORMAL panel to
 * DIRTY.
 */
package msh.lib.ui.panel;

import javax.swing.JPanel;

import msh.lib.base.dispatcher.MultiMethodEx;
import msh.lib.base.dispatcher.iface.IDispatchCmd;
import msh.lib.base.dispatcher.iface.IDispatchListener;
import msh.lib.base.exceptions.MshException;
import msh.lib.base.iface.IDisposable;
import msh.lib.ui.ContentPanelInfo;
import msh.lib.ui.ContentPanelState;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;
import msh.lib.ui.panel.iface.IContentPanel;
import msh.lib.ui.panel.iface.IContentPanelContainer;

/**
 * A base class for content panels.
 */
public abstract class AbstractContentPanel extends JPanel implements IContentPanel, IDispatchListener, IDisposable
{
	private static final long serialVersionUID = 5523664326099673916L;
	
	/**
	 * invoke passes this name with the runtime class to MultiMethodEx.getMultiMethod, so handlers
	 * in subclasses must use it.
	 */
	private static final String RECEIVE_FUNC_NAME = "receive";
	
	/// Current state of the panel.
	protected ContentPanelInfo contentPanelInfo = ContentPanelInfo.of(ContentPanelState.RECEIVING_DATA);
	
	/// Parent content panel container.
	private IContentPanelContainer parent = null;
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void apply() throws Exception
	{
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update() throws Exception
	{
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ContentPanelInfo getContentPanelInfo()
	{
		return this.contentPanelInfo;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setContentPanelInfo(ContentPanelInfo val)
	{
		// No exception goes with this change, so the parent receives null.
		this.setContentPanelInfo(val, null);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setContentPanelInfo(ContentPanelInfo val, MshException ex)
	{
		// The state is stored before the parent is told, so a parent reading getContentPanelInfo
		// back sees the new value.
		this.contentPanelInfo = val;
		
		// Notify parent about the change
		if (this.parent != null)
			this.parent.setContentPanelInfo(this.contentPanelInfo, ex);
		
		// RECEIVING_DATA and APPLAYING_DATA pass false to enableAll; every other state passes
		// true.
		switch (val.getState())
		{
		case RECEIVING_DATA:
		case APPLAYING_DATA:
			enableAll(false);
			break;
			
		default:
			enableAll(true);
			break;
		}
	}
	
	
	/**
	 * Enables or disables all the Swing components
	 */
	private void enableAll(boolean val)
	{
		//TODO: implement.. 
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setParent(IContentPanelContainer container)
	{
		this.parent = container;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void invoke(IDispatchCmd cmd) throws Exception
	{
		// A null command is ignored and never reaches the lookup.
		if (cmd == null)
			return;
		
		// Find method for the command
		final MultiMethodEx multiMethod = MultiMethodEx.getMultiMethod(this.getClass(), RECEIVE_FUNC_NAME);
		
		multiMethod.invoke(this, cmd);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDirty()
	{
		// Only NORMAL becomes DIRTY; a panel still in RECEIVING_DATA stays there, so edits made
		// while loading do not mark it dirty.
		if (this.contentPanelInfo.getState() != ContentPanelState.NORMAL)
			return;
		
		this.setContentPanelInfo(ContentPanelInfo.of(ContentPanelState.DIRTY));
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDirty()
	{
		return this.contentPanelInfo.getState() == ContentPanelState.DIRTY;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public OnlineHelpUrl getHelpUrl()
	{
		return null;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose()
	{
		// To be overriden in derived classes.
	}
}
