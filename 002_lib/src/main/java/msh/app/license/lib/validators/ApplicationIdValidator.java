/*
 * Compares the application id in the license file with the one from the environment context. A
 * match gives null, meaning the check passes; a mismatch gives an invalid LicenseValid whose
 * reason names the file's id. Objects.equals treats two nulls as equal.
 */
package msh.app.license.lib.validators;

import java.util.Objects;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import msh.app.lib.license.iface.ILicenseValid;
import msh.app.license.lib.LicenseValid;
import msh.app.license.lib.dto.LicenseDto;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

@AllArgsConstructor
public class ApplicationIdValidator implements Supplier<ILicenseValid> {

	static final String REASON = "License is for another application: %s";

	private final IContext context;
	private final LicenseDto licenseDto;

	@Override
	public ILicenseValid get() {
		// Read on every get, so a changed environment is seen without a new validator.
		String appId = context.getAs(IEnvContext.class).getAppID();
		return Objects.equals(appId, licenseDto.getApplicationId())
			? null
			: new LicenseValid(false, REASON.formatted(licenseDto.getApplicationId()));
	}

}
