/*
 * The serializable fields of a license together with the result of validating it; getLicenseValid
 * tells whether the license holds and, when not, why.
 */
package msh.app.lib.license.iface;

import java.io.Serializable;
import java.time.LocalDate;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseType;
import msh.lib.base.iface.IVersionInfo;

public interface ILicense extends Serializable {

	LicenseType getLicenseType();

	LocalDate getExpiryDate();

	String getApplicationId();

	String getLicenseId();

	String getLicensedTo();

	LicenseTarget getLicenseTarget();

	IVersionInfo getVersionLimit();

	ILicenseValid getLicenseValid();

}
