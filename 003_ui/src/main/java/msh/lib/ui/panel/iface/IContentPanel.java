package msh.lib.ui.panel.iface;

import msh.lib.base.exceptions.MshException;
import msh.lib.ui.ContentPanelInfo;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;

/**
 * A panel that shows and edits one part of the content
 */
public interface IContentPanel
{
	/// Writes the user's input into the content.
	void apply() throws Exception;

	/// Reloads the panel from the content.
	void update() throws Exception;

	ContentPanelInfo getContentPanelInfo();

	void setContentPanelInfo(ContentPanelInfo info);

	void setContentPanelInfo(ContentPanelInfo info, MshException ex);

	void setParent(IContentPanelContainer container);

	void setDirty();

	boolean isDirty();

	OnlineHelpUrl getHelpUrl();

	String getTitle();
}
