/*
 * Carries license details for a web view as a mutable Lombok bean. It can be filled through
 * setters after the empty constructor, or in one all-argument call in field order. Equality covers
 * every field.
 */
package msh.zr.web.views.license;

import java.time.Instant;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.LicenseType;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LicenseItem {

    private boolean valid;
    private String invalidReason;
    private String licenseId;
    private LicenseType licenseType;
    private LocalDate expiryDate;
    private String licensedTo;
    private String applicationId;
    private LicenseTargetType targetType;
    private int targetValue;
    /**
     * The version is kept as three separate int parts, so a missing part defaults to zero.
     */
    private int versionMajor;
    private int versionMinor;
    private int versionPatch;
    private int syncedMailboxes;
    private Instant lastSyncedAt;
    private String mailboxWarning;
    private int servers;

}
