/*
 * Enumerates how a rule's conditions combine, each constant pairing a stored string value with a
 * display label.
 */
package msh.zr.web.views.policyrules;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ConditionMatchMode {

    ALL_MET("all-met", "All conditions are met"),
    ANY_MET("any-met", "Any condition is met");

    private final String value;
    private final String label;

    /**
     * Matches by exact stored value; null or unknown input, such as "none", falls back to ALL_MET.
     */
    public static ConditionMatchMode fromValue(final String value) {
        return Optional.ofNullable(value)
                .flatMap(v -> Arrays.stream(ConditionMatchMode.values())
                        .filter(t -> Objects.equals(t.value, v))
                        .findFirst())
                .orElse(ALL_MET);
    }

}
