/*
 * Passes with null when the installation's license id equals the id in the license file
 * (Objects.equals, so two nulls match). Otherwise it returns an invalid LicenseValid whose reason
 * names the file's id, e.g. '00-0000-0000'.
 */
package msh.app.license.lib.validators;

import java.util.Objects;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import msh.app.lib.license.iface.ILicenseValid;
import msh.app.license.lib.LicenseValid;
import msh.app.license.lib.dto.LicenseDto;

@AllArgsConstructor
public class LicenseIdValidator implements Supplier<ILicenseValid> {

	static final String REASON = "License is for another license id: %s";

	/** The license id of this installation. */
	private final String licenseId;
	private final LicenseDto licenseDto;

	@Override
	public ILicenseValid get() {
		return Objects.equals(licenseId, licenseDto.getLicenseId())
			? null
			: new LicenseValid(false, REASON.formatted(licenseDto.getLicenseId()));
	}

}
