/*
 * Settings for a condition that runs an external script, kept as an immutable record and moved to
 * and from the mutable ExternalScriptReqDesc. from copies a descriptor into a record, desc copies
 * a record back through setters, and defaults starts from a freshly constructed descriptor. Every
 * path ends in the compact constructor, which trims, fills and clamps the values, so records read
 * from JSON, copied from a descriptor or built directly follow the same rules. getDisplayName and
 * toMilterDesc each build a new descriptor per call.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.ComparisonType;
import msh.app.lib.external.MessageInput;
import msh.app.lib.external.ScriptMatchOn;
import msh.app.lib.external.ScriptVariables;
import msh.app.lib.req.desc.ExternalScriptReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public record ExternalScriptConditionItem(
        String scriptPath,
        String arguments,
        MessageInput messageInput,
        ScriptMatchOn matchOn,
        ComparisonType exitComparison,
        String exitCodes,
        String outputPattern,
        SearchPatternType outputPatternType,
        boolean outputFirstLineOnly,
        int timeoutSeconds,
        boolean matchOnError,
        String resultName
) implements PolicyRuleConditionData {

    /**
     * Normalizes every component except the two booleans. Nulls become empty strings or the
     * defaults NONE, EXIT_CODE, EQ and EXACT, and the path and arguments are trimmed. Blank
     * exitCodes become "0". outputPattern is not trimmed, so leading or trailing spaces stay part
     * of the pattern.
     */
    public ExternalScriptConditionItem {
        scriptPath = Objects.toString(scriptPath, "").trim();
        arguments = Objects.toString(arguments, "").trim();
        messageInput = Objects.isNull(messageInput) ? MessageInput.NONE : messageInput;
        matchOn = Objects.isNull(matchOn) ? ScriptMatchOn.EXIT_CODE : matchOn;
        exitComparison = Objects.isNull(exitComparison) ? ComparisonType.EQ : exitComparison;
        exitCodes = Objects.isNull(exitCodes) || exitCodes.isBlank() ? "0" : exitCodes.trim();
        outputPattern = Objects.toString(outputPattern, "");
        outputPatternType = Objects.isNull(outputPatternType) ? SearchPatternType.EXACT : outputPatternType;
        // Zero or negative timeouts take DEFAULT_TIMEOUT_SECONDS, and positive ones pass through
        // Math.min against MAX_TIMEOUT_SECONDS, so a positive value never exceeds that limit.
        timeoutSeconds = timeoutSeconds <= 0 ? ExternalScriptReqDesc.DEFAULT_TIMEOUT_SECONDS
                : Math.min(timeoutSeconds, ExternalScriptReqDesc.MAX_TIMEOUT_SECONDS);
        // resultName goes through ScriptVariables.resultName on every construction, so JSON,
        // descriptor and direct input all receive the same treatment.
        resultName = ScriptVariables.resultName(resultName);
    }

    /**
     * The values come from a new descriptor, so these defaults follow whatever
     * ExternalScriptReqDesc initializes, then pass through the same normalization.
     */
    public static ExternalScriptConditionItem defaults() {
        return from(new ExternalScriptReqDesc());
    }

    /**
     * The arguments are positional and several are Strings, so their order must match the record
     * components; a swap would still compile.
     */
    public static ExternalScriptConditionItem from(ExternalScriptReqDesc desc) {
        return new ExternalScriptConditionItem(
                desc.getScriptPath(),
                desc.getArguments(),
                desc.getMessageInput(),
                desc.getMatchOn(),
                desc.getExitComparison(),
                desc.getExitCodes(),
                desc.getOutputPattern(),
                desc.getOutputPatternType(),
                desc.isOutputFirstLineOnly(),
                desc.getTimeoutSeconds(),
                desc.isMatchOnError(),
                desc.getResultName()
        );
    }

    /**
     * Boxed parameters separate absent fields from explicit values. A missing outputFirstLineOnly
     * means true, a missing matchOnError means false, and a missing timeoutSeconds takes the
     * default; the remaining nulls are handled by the constructor.
     */
    @JsonCreator
    public static ExternalScriptConditionItem fromJson(
            @JsonProperty("scriptPath") String scriptPath,
            @JsonProperty("arguments") String arguments,
            @JsonProperty("messageInput") MessageInput messageInput,
            @JsonProperty("matchOn") ScriptMatchOn matchOn,
            @JsonProperty("exitComparison") ComparisonType exitComparison,
            @JsonProperty("exitCodes") String exitCodes,
            @JsonProperty("outputPattern") String outputPattern,
            @JsonProperty("outputPatternType") SearchPatternType outputPatternType,
            @JsonProperty("outputFirstLineOnly") Boolean outputFirstLineOnly,
            @JsonProperty("timeoutSeconds") Integer timeoutSeconds,
            @JsonProperty("matchOnError") Boolean matchOnError,
            @JsonProperty("resultName") String resultName
    ) {
        return new ExternalScriptConditionItem(
                scriptPath,
                arguments,
                messageInput,
                matchOn,
                exitComparison,
                exitCodes,
                outputPattern,
                outputPatternType,
                Objects.isNull(outputFirstLineOnly) || outputFirstLineOnly,
                Objects.isNull(timeoutSeconds) ? ExternalScriptReqDesc.DEFAULT_TIMEOUT_SECONDS : timeoutSeconds,
                Boolean.TRUE.equals(matchOnError),
                resultName
        );
    }

    @Override
    public String getDisplayName() {
        return "External script: " + desc().summary().replace("\n", ", ");
    }

    @Override
    public IReqDesc toMilterDesc() {
        return desc();
    }

    /**
     * Returns a new descriptor each time through setters, so changing the result does not alter
     * the record.
     */
    public ExternalScriptReqDesc desc() {
        ExternalScriptReqDesc desc = new ExternalScriptReqDesc();
        desc.setScriptPath(scriptPath);
        desc.setArguments(arguments);
        desc.setMessageInput(messageInput);
        desc.setMatchOn(matchOn);
        desc.setExitComparison(exitComparison);
        desc.setExitCodes(exitCodes);
        desc.setOutputPattern(outputPattern);
        desc.setOutputPatternType(outputPatternType);
        desc.setOutputFirstLineOnly(outputFirstLineOnly);
        desc.setTimeoutSeconds(timeoutSeconds);
        desc.setMatchOnError(matchOnError);
        desc.setResultName(resultName);
        return desc;
    }

}
