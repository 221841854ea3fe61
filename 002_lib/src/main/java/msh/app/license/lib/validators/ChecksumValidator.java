package msh.app.license.lib.validators;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.license.lib.LicenseChecksumService;
import msh.app.license.lib.LicenseValid;
import msh.app.license.lib.dto.LicenseDto;

@AllArgsConstructor
public class ChecksumValidator implements Supplier<ILicenseValid> {

	static final String REASON = "License key checksum does not match, the key was changed";

	private final LicenseDto licenseDto;
	private final LicenseChecksumService licenseChecksumService;

	@Override
	public ILicenseValid get() {
		// The DEMO license is written by the program itself without a checksum; it only runs the demo
		// mode, so it is not checked. Every other type needs a matching checksum.
		if (licenseDto.getLicenseType() == LicenseType.DEMO || licenseChecksumService.verify(licenseDto)) {
			return null;
		}
		return new LicenseValid(false, REASON);
	}

}
