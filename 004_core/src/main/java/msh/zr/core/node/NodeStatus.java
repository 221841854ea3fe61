package msh.zr.core.node;

/**
 * Current state of a node: its version, host, the settings version it has
 * applied, the state of its Milter service, license and disk, and its TLS
 * certificate fingerprint.
 */
public record NodeStatus(
        String version,
        String host,
        int milterPort,
        boolean milterListening,
        boolean milterDatabasePresent,
        SettingsVersion settingsVersion,
        boolean licenseIdPresent,
        boolean licenseKeyPresent,
        String licenseChecksum,
        long freeDiskBytes,
        String scriptsChecksum,
        String milterStats,
        String certificateFingerprint,
        String licenseId) {}
