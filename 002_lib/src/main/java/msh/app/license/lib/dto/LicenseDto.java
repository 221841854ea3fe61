package msh.app.license.lib.dto;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseType;
import msh.lib.base.VersionInfo;

/**
 * The license file as JSON: the license fields and the checksum over them.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class LicenseDto {

	private LicenseType licenseType;
	private LocalDate expiryDate;
	private String applicationId;
	private String licenseId;
	private String licensedTo;
	private LicenseTarget licenseTarget;
	private VersionInfo versionLimit;
	private String checksum;

}
