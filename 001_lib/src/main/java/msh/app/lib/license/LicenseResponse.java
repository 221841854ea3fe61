package msh.app.lib.license;

import java.time.LocalDate;

import msh.lib.base.VersionInfo;

/**
 * License key issued by the license server in reply to a LicenseRequest: the fields of a license
 * file and their checksum.
 */
public record LicenseResponse(LicenseType licenseType,
                              LocalDate expiryDate,
                              String applicationId,
                              String licenseId,
                              String licensedTo,
                              LicenseTarget licenseTarget,
                              VersionInfo versionLimit,
                              String checksum) {
}
