package msh.lib.base.iface;

/**
 * Shows messages and errors to the user of a desktop application
 *
 */
public interface IUIMessageHandler {

	void showException(Exception ex);

	void showInformationMessage(String message);
}
