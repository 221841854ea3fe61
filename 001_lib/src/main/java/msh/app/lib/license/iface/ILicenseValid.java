package msh.app.lib.license.iface;

import java.io.Serializable;

/**
 * Result of a license validation: valid or not, and why not.
 */
public interface ILicenseValid extends Serializable {

	boolean getValue();

	String getReason();

}
