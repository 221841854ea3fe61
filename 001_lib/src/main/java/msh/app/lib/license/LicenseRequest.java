package msh.app.lib.license;

/**
 * Body of a license request sent as JSON to the license server.
 */
public record LicenseRequest(int requestVersion,
                             String applicationId,
                             String licenseId,
                             String applicationVersion,
                             String licenseType,
                             String licensedTo,
                             Integer numberOfUsers,
                             Integer numberOfGroups,
                             String domains,
                             Integer numberOfServers) {
}
