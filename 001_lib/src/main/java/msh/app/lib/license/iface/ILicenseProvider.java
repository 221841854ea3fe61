package msh.app.lib.license.iface;

/**
 * Gives the license currently in force.
 */
@FunctionalInterface
public interface ILicenseProvider {

	ILicense getLicense();

}
