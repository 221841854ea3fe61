/*
 * Decides whether a parsed license is valid by running six checks in a fixed order and keeping the
 * first rejection. The checks cover checksum, application ID, expiry date, version limit, mailbox
 * count and license ID. Each check is a Supplier that returns null to pass or an invalid
 * LicenseValid to reject. The DTO is mapped to a License whatever the outcome, so callers always
 * receive the license fields together with the verdict.
 */
package msh.app.license.lib;

import java.util.LinkedList;
import java.util.Objects;
import java.util.function.Supplier;

import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.license.lib.dto.LicenseDto;
import msh.app.license.lib.dto.LicenseMapper;
import msh.app.license.lib.validators.ApplicationIdValidator;
import msh.app.license.lib.validators.ChecksumValidator;
import msh.app.license.lib.validators.ExpiryDateValidator;
import msh.app.license.lib.validators.LicenseIdValidator;
import msh.app.license.lib.validators.MailboxCountValidator;
import msh.app.license.lib.validators.VersionLimitValidator;
import msh.lib.base.iface.IContext;

public class LicenseValidator {

	private final IContext context;
	private final LicenseDto licenseDto;
	private final LicenseChecksumService licenseChecksumService;
	private final String licenseId;
	
	public LicenseValidator(IContext context, LicenseDto licenseDto, String licenseId, LicenseChecksumService licenseChecksumService) {
		this.licenseDto = licenseDto;
		this.licenseChecksumService = licenseChecksumService;
		this.context = context;
		this.licenseId = licenseId;
	}

	public ILicense proceed() {
		// Order matters. The stream stops at the first non-null result, so for example a checksum
		// failure is reported even when the license has also expired, and later checks never run.
		LinkedList<Supplier<ILicenseValid>> validators = new LinkedList<>();
		validators.add(new ChecksumValidator(licenseDto, licenseChecksumService));
		validators.add(new ApplicationIdValidator(context, licenseDto));
		validators.add(new ExpiryDateValidator(context, licenseDto));
		validators.add(new VersionLimitValidator(context, licenseDto));
		validators.add(new MailboxCountValidator(context, licenseDto));
		validators.add(new LicenseIdValidator(licenseId, licenseDto));

		License license = LicenseMapper.fromDto(licenseDto);
		// When every check returns null, the orElse supplies a positive verdict.
		license.setLicenseValid(validators.stream()
			.map(Supplier::get)
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(new LicenseValid(true)));
		return license;
	}

}
