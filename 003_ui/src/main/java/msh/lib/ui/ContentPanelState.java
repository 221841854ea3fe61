package msh.lib.ui;

/**
 * States of a content panel
 */
public enum ContentPanelState
{
	RECEIVING_DATA,
	APPLAYING_DATA,
	NORMAL,
	DIRTY,
	ERROR
}
