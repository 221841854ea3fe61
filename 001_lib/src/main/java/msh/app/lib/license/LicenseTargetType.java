package msh.app.lib.license;

/**
 * What a license is counted by: the whole SERVER, or USER where the target value is the count of
 * licensed mailboxes
 */
public enum LicenseTargetType {
    SERVER,
    USER
}
