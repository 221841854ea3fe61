package msh.app.lib.license;

import java.io.Serializable;

/**
 * What a license covers: its target type and, for a USER target, the count of licensed mailboxes
 * (zero or less for no limit).
 */
public record LicenseTarget(LicenseTargetType licenseTargetType, int value) implements Serializable {
}
