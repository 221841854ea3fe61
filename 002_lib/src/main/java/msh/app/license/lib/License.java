/*
 * Mutable license record whose Lombok-generated getters, setters and constructors let readers and
 * validators fill in the type, expiry, identifiers, licensee, target, version ceiling and validity
 * verdict.
 */
package msh.app.license.lib;

import java.io.Serial;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;
import msh.lib.base.VersionInfo;
import msh.lib.base.iface.IVersionInfo;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class License implements ILicense {
	
	@Serial
	private static final long serialVersionUID = 6584911681241626194L;

	private LicenseType licenseType;
	private LocalDate expiryDate;
	private String applicationId;
	private String licenseId;
	private String licensedTo;
	private LicenseTarget licenseTarget;
	private IVersionInfo versionLimit = new VersionInfo();
	/**
	 * Defaults to a fresh LicenseValid so an instance from the no-argument constructor already has
	 * a verdict. readLicense overwrites it on failure, and LicenseValidator sets it after the
	 * checks run.
	 */
	private ILicenseValid licenseValid = new LicenseValid();

}
