package msh.app.license.lib.validators;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.license.lib.LicenseValid;
import msh.app.license.lib.dto.LicenseDto;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

@AllArgsConstructor
public class ExpiryDateValidator implements Supplier<ILicenseValid> {

	static final String REASON = "License expired on %s";

	private final IContext context;
	private final LicenseDto licenseDto;

	@Override
	public ILicenseValid get() {
		LocalDate expiryDate = licenseDto.getExpiryDate();
		// A FULL license does not expire, and a license without a date has no end.
		if (licenseDto.getLicenseType() == LicenseType.FULL || Objects.isNull(expiryDate)) {
			return null;
		}
		long nowSeconds = context.getAs(IEnvContext.class).getCurrentTimeInSeconds();
		LocalDate today = LocalDate.ofInstant(Instant.ofEpochSecond(nowSeconds), ZoneId.systemDefault());
		// The expiry date is the last day of use.
		return today.isAfter(expiryDate)
			? new LicenseValid(false, REASON.formatted(expiryDate))
			: null;
	}

}
