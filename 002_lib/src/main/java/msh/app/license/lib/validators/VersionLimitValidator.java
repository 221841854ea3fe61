/*
 * Checks the running version against the license file's version limit. It returns null to pass and
 * an invalid LicenseValid with both versions in the reason otherwise.
 */
package msh.app.license.lib.validators;

import java.util.Objects;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import msh.app.lib.license.iface.ILicenseValid;
import msh.app.license.lib.LicenseValid;
import msh.app.license.lib.dto.LicenseDto;
import msh.lib.base.VersionInfo;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;

@AllArgsConstructor
public class VersionLimitValidator implements Supplier<ILicenseValid> {

	static final String REASON = "License is for versions before %s, this is version %s";

	private final IContext context;
	private final LicenseDto licenseDto;

	@Override
	public ILicenseValid get() {
		IVersionInfo appVersion = context.getAs(IEnvContext.class).getAppVersion();
		// Development builds (0.0.0) run on any license.
		if (VersionInfo.isDevelopment(appVersion)) {
			return null;
		}
		// A null limit fails. The reason then shows it as 'null'.
		VersionInfo versionLimit = licenseDto.getVersionLimit();
		// The limit itself is excluded: a limit of 4.0.0 covers the versions 3.x and before.
		return Objects.nonNull(versionLimit) && appVersion.compareTo(versionLimit) < 0
			? null
			: new LicenseValid(false, REASON.formatted(versionLimit, appVersion.toString(3)));
	}

}
