package msh.lib.ui.panel.iface;

import msh.lib.base.exceptions.MshException;
import msh.lib.ui.ContentPanelInfo;

/**
 * Holds content panels and shows their state
 */
public interface IContentPanelContainer
{
	void setContentPanelInfo(ContentPanelInfo info, MshException ex);
}
