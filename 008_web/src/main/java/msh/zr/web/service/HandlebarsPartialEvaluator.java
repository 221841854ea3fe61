package msh.zr.web.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

/**
 * Evaluates the handlebars constructs `{#if}`, `{else if}`, `{else}` and `{/if}`
 * with three-valued logic: an unknown field is not the same as `false`.
 *
 * <p>Conditions that depend on fields still unknown cannot be simplified to a constant;
 * they are kept in simplified form, so the section stays undecided.
 *
 * <pre>{@code
 *   {#if amount}11{else if condition and amount}22{else}33{/if}
 * }</pre>
 * With {@code condition} false and {@code amount} unknown, this returns
 * {@code {#if amount}11{else}33{/if}}.
 */
@UtilityClass
class HandlebarsPartialEvaluator {

    /**
     * A condition runs up to the first "}", so a condition cannot contain one.
     */
    private static final Pattern MARKER =
            Pattern.compile("\\{(#if\\s+[^}]+|else\\s+if\\s+[^}]+|else|/if)\\}");

    enum TriState {
        TRUE, FALSE, UNKNOWN
    }

    /** A condition's state after substitution and its simplified expression. */
    private record Condition(TriState state, String simplified) {
    }

    /**
     * Evaluates {@code {#if}}-sections by the snapshot field values. Fields
     * missing from {@code fields} or with value {@link TriState#UNKNOWN} are
     * unknown and combine by the rules of three-valued logic
     * <ul>
     *   <li>{@code false and unknown} is {@code false}, but</li>
     *   <li>{@code true and unknown} stays {@code unknown}.</li>
     * </ul>
     *
     * @param source a handlebars template
     * @param fields the known state of the fields
     * @return the template with decided sections resolved; undecided sections keep
     *         {@code {#if}...{/if}} with simplified conditions
     */
    String evaluate(String source, Map<String, TriState> fields) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = MARKER.matcher(source);
        int pos = 0;

        while (matcher.find(pos)) {
            if (!matcher.group(1).startsWith("#if")) {
                // An else or /if outside of a section is copied unchanged.
                out.append(source, pos, matcher.end());
                pos = matcher.end();
                continue;
            }

            out.append(source, pos, matcher.start());
            int end = renderChain(source, matcher, fields, out);

            if (end < 0) {
                // Unclosed section; the rest of the template stays unchanged.
                out.append(source, matcher.start(), source.length());
                return out.toString();
            }

            pos = end;
        }

        out.append(source, pos, source.length());

        return out.toString();
    }

    /**
     * Processes one conditional section starting on {@code opener}. The section
     * may include nested {@code {#if}} sections, so the matching closing {@code {/if}}
     * is found by nesting depth.
     *
     * @return the position behind the closing {@code {/if}}, or -1 if it is missing
     */
    private int renderChain(String source, Matcher opener,
                            Map<String, TriState> fields, StringBuilder out) {
        ArrayList<String> conditions = new ArrayList<>();
        ArrayList<String> contents = new ArrayList<>();
        // null stands for {else}
        String condition = opener.group(1).substring("#if".length()).trim();
        int contentStart = opener.end();
        // Counts nested {#if} sections; markers inside them belong to the nested section and stay
        // in the content.
        int depth = 0;

        // A separate matcher scans ahead without changing the caller's matcher.
        Matcher scanner = MARKER.matcher(source);

        int pos = opener.end();
        while (scanner.find(pos)) {
            String marker = scanner.group(1);
            pos = scanner.end();
            if (marker.startsWith("#if")) {
                depth++;
            } else if (marker.equals("/if")) {
                if (depth > 0) {
                    depth--;
                } else {
                    conditions.add(condition);
                    contents.add(source.substring(contentStart, scanner.start()));
                    out.append(render(conditions, contents, fields));
                    return scanner.end();
                }
            } else if (depth > 0) {
                // An else of a nested section.
            } else {
                conditions.add(condition);
                contents.add(source.substring(contentStart, scanner.start()));
                // A branch after {else} is never reached: null evaluates to TRUE and render stops
                // there.
                condition = marker.equals("else")
                        ? null : marker.replaceFirst("^else\\s+if\\s+", "").trim();
                contentStart = scanner.end();
            }
        }

        return -1;
    }

    /**
     * Keeps the undecided branches with simplified conditions; the content of the first
     * true branch becomes the {@code else} branch.
     */
    private String render(List<String> conditions, List<String> contents,
                          Map<String, TriState> fields) {
        ArrayList<String> keptConditions = new ArrayList<>();
        ArrayList<String> keptContents = new ArrayList<>();
        String elseContent = null;

        for (int i = 0; i < conditions.size(); i++) {
            Condition evaluated = evaluateCondition(conditions.get(i), fields);

            if (evaluated.state() == TriState.FALSE) {
                continue;
            } else if (evaluated.state() == TriState.TRUE) {
                // Branches after the first true one can never be taken and are dropped; the true
                // one becomes the else. If no earlier branch is undecided, the whole section
                // collapses to this content.
                elseContent = contents.get(i);
                break;
            } else {
                keptConditions.add(evaluated.simplified());
                keptContents.add(contents.get(i));
            }
        }

        // No undecided condition left: only the else content remains, evaluated recursively too.
        if (keptConditions.isEmpty()) {
            return elseContent == null ? "" : evaluate(elseContent, fields);
        }

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < keptConditions.size(); i++) {
            // The first kept branch opens the section even when it was an {else if}, because all
            // branches before it were false.
            out.append(i == 0 ? "{#if " : "{else if ")
                .append(keptConditions.get(i)).append("}")
                .append(evaluate(keptContents.get(i), fields));
        }
        if (elseContent != null) {
            out.append("{else}").append(evaluate(elseContent, fields));
        }
        return out.append("{/if}").toString();
    }

    /**
     * Simplifies the condition by known field values. Tokens are separated by
     * spaces or by non-breaking spaces.
     *
     * @return the three-valued state and the simplified expression for an unknown result
     */
    private Condition evaluateCondition(String condition, Map<String, TriState> fields) {
        if (condition == null) {
            return new Condition(TriState.TRUE, ""); // else
        }

        // Tokens may be separated by several spaces.
        List<String> tokens = Arrays.asList(condition.trim().split("[\\s\\u00A0]+"));

        // String.trim() keeps a leading non-breaking space, so such a condition or an empty one
        // gives an empty first token; it stays unknown and unchanged.
        if (tokens.isEmpty() || tokens.get(0).isEmpty()) {
            return new Condition(TriState.UNKNOWN, condition);
        }

        return switch (tokens.get(0)) {
            case "and" -> and(tokens.subList(1, tokens.size()), fields);
            case "or" -> or(tokens.subList(1, tokens.size()), fields);
            case "not" -> not(tokens.subList(1, tokens.size()), fields);
            // Only the first token is looked up and kept as the simplified expression.
            default -> new Condition(lookup(tokens.get(0), fields), tokens.get(0));
        };
    }

    /** {@code and} is false as soon as one operand is false. */
    private Condition and(List<String> names, Map<String, TriState> fields) {
        if (names.stream().anyMatch(name -> lookup(name, fields) == TriState.FALSE)) {
            // The simplified text is only used for UNKNOWN results.
            return new Condition(TriState.FALSE, "");
        }
        List<String> unknown = names.stream()
                .filter(name -> lookup(name, fields) == TriState.UNKNOWN)
                .toList();
        if (unknown.isEmpty()) {
            return new Condition(TriState.TRUE, "");
        }
        // Known true operands drop out: "and a b c" with a true and b, c unknown becomes "and b
        // c"; with only b unknown it becomes "b".
        return new Condition(TriState.UNKNOWN, joined("and", unknown));
    }

    /** {@code or} is true as soon as one operand is true. */
    private Condition or(List<String> names, Map<String, TriState> fields) {
        if (names.stream().anyMatch(name -> lookup(name, fields) == TriState.TRUE)) {
            return new Condition(TriState.TRUE, "");
        }
        List<String> unknown = names.stream()
                .filter(name -> lookup(name, fields) == TriState.UNKNOWN)
                .toList();
        if (unknown.isEmpty()) {
            return new Condition(TriState.FALSE, "");
        }
        return new Condition(TriState.UNKNOWN, joined("or", unknown));
    }

    /** {@code not} is resolved only for a single operand. */
    private Condition not(List<String> names, Map<String, TriState> fields) {
        // Several operands are left as written, only joined again.
        if (names.size() != 1) {
            return new Condition(TriState.UNKNOWN, joined("not", names));
        }
        return switch (lookup(names.get(0), fields)) {
            case TRUE -> new Condition(TriState.FALSE, "");
            case FALSE -> new Condition(TriState.TRUE, "");
            case UNKNOWN -> new Condition(TriState.UNKNOWN, "not " + names.get(0));
        };
    }

    private String joined(String operator, List<String> names) {
        // A single remaining operand stands without its operator, except for not, whose negation
        // must stay.
        return names.size() == 1 && !operator.equals("not")
                 ? names.get(0) : operator + " " + String.join(" ", names);
    }

    /**
     * An identifier missing in the snapshot counts as {@link TriState#UNKNOWN}.
     */
    private TriState lookup(String name, Map<String, TriState> fields) {
        return fields.getOrDefault(name, TriState.UNKNOWN);
    }
}
