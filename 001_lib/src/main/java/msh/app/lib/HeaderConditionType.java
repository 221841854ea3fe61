package msh.app.lib;

/**
 * What a header condition checks: that the header is there or not, or that it has or does not
 * have the given value.
 */
public enum HeaderConditionType {
    present,
    notPresent,
    withValue,
    withoutValue
}
