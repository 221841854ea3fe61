/*
 * Assembles a versioned LicenseRequest from the UI environment, a current license and usage
 * counts, and sends it through a new LicenseRequestService on each call. The static helpers
 * prepare those inputs: a renewability check, a comma-joined domain list and a list size that
 * stays null for a null list.
 */
package msh.app.lib.license;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import msh.app.lib.license.iface.ILicense;
import msh.app.lib.userattributes.DomainAttributes;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IUIEnvContext;

public class LicenseSyncService {

    private final static int REQUEST_VERSION = 1;
    private final static String UNKNOWN_TYPE = "unknown";
    private final static String NOBODY = "(none)";

    private final IContext context;

    public LicenseSyncService(IContext context) {
        this.context = context;
    }

    public LicenseResponse request(ILicense license, String licenseId, Integer numberOfUsers, Integer numberOfGroups, String domains, Integer numberOfServers) {
        return new LicenseRequestService(this.context).get(requestFor(license, licenseId, numberOfUsers, numberOfGroups, domains, numberOfServers));
    }

    LicenseRequest requestFor(ILicense license, String licenseId, Integer numberOfUsers, Integer numberOfGroups, String domains, Integer numberOfServers) {
        IUIEnvContext env = this.context.getAs(IUIEnvContext.class);
        // A null license gives type "unknown" and holder "(none)" instead of failing; the app id
        // and version come from the IUIEnvContext in the context.
        return new LicenseRequest(REQUEST_VERSION,
                                      env.getAppID(),
                                      licenseId,
                                      env.getAppVersion().toString(3),
                                      Optional.ofNullable(license).map(ILicense::getLicenseType).map(Enum::toString).orElse(UNKNOWN_TYPE),
                                      Optional.ofNullable(license).map(ILicense::getLicensedTo).orElse(NOBODY),
                                      numberOfUsers,
                                      numberOfGroups,
                                      domains,
                                      numberOfServers);
    }

    public static boolean isRenewable(ILicense license) {
        // A null license or a DEMO license is not renewable; every other type is.
        return Objects.nonNull(license) && license.getLicenseType() != LicenseType.DEMO;
    }

    public static String domainsOf(List<DomainAttributes> domains) {
        // Blank and null names are dropped, so names "a", " ", null, "b" give "a, b"; a null or
        // empty list gives "".
        return Optional.ofNullable(domains)
                       .map(ds -> ds.stream()
                                    .map(DomainAttributes::name)
                                    .filter(name -> Objects.nonNull(name) && ! name.isBlank())
                                    .reduce((one,other) -> one + ", " + other)
                                    .orElse(""))
                       .orElse("");
    }

    /**
     * A null list gives null rather than 0, and that null is passed on unchanged as a request
     * count.
     */
    public static Integer sizeOf(List<?> list) {
        return Optional.ofNullable(list).map(List::size).orElse(null);
    }

}
