package msh.app.lib.license;

/**
 * Kind of a license: DEMO runs the rules with shuffled subjects, TRIAL and FULL_EXPIRATION end on their
 * expiry date, FULL does not expire
 */
public enum LicenseType {
    DEMO,
    TRIAL,
    FULL,
    FULL_EXPIRATION
}
