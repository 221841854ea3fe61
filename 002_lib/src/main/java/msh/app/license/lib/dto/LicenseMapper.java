package msh.app.license.lib.dto;

import lombok.experimental.UtilityClass;

import msh.app.lib.license.LicenseResponse;
import msh.app.license.lib.License;

@UtilityClass
public class LicenseMapper {

	/** The license of a license file; its validity is left to the validators. */
	public License fromDto(LicenseDto licenseDto) {
		License license = new License();
		license.setLicenseType(licenseDto.getLicenseType());
		license.setExpiryDate(licenseDto.getExpiryDate());
		license.setApplicationId(licenseDto.getApplicationId());
		license.setLicenseId(licenseDto.getLicenseId());
		license.setLicensedTo(licenseDto.getLicensedTo());
		license.setLicenseTarget(licenseDto.getLicenseTarget());
		license.setVersionLimit(licenseDto.getVersionLimit());
		return license;
	}

	/** The license file for a key issued by the license server, checksum included. */
	public LicenseDto toDto(LicenseResponse response) {
		return new LicenseDto(
				response.licenseType(),
				response.expiryDate(),
				response.applicationId(),
				response.licenseId(),
				response.licensedTo(),
				response.licenseTarget(),
				response.versionLimit(),
				response.checksum());
	}

}
