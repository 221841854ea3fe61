package msh.zr.core.node;

import lombok.experimental.UtilityClass;

/**
 * ProblemDetails {@code code} values a node returns.
 */
@UtilityClass
public final class NodeProblem {

    /** ProblemDetails extension holding the machine-readable problem code. */
    public static final String CODE_PROPERTY = "code";

    /** Code for settings older than those the node already holds. */
    public static final String OLDER_THAN_SETTINGS = "older-than-settings";
}
