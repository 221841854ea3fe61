package msh.app.lib;

/**
 * Names of the values that the application keeps in its environment (IEnvContext.get)
 *
 */
public final class IO {

	/** Directory of the message templates */
	public static final String DIRPATH_TEMPLATES = "dirpath.templates";
	/** File name of the license, in the settings directory */
	public static final String FILENAME_LICENSE = "filename.license";
	/** File name of the settings, in the settings directory */
	public static final String FILENAME_SETTINGS = "filename.settings";

	private IO() {}
}
