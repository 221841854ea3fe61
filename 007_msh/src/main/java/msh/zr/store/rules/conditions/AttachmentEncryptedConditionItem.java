/*
 * Carries the settings of an encrypted-attachment condition and converts them to an
 * AttachEncryptedReqDesc, which supplies both the display label and the request descriptor.
 * Defaults are applied in two places: fromJson fills absent booleans and size, and the compact
 * constructor replaces a non-positive maxSize and a null unit. As a result defaults() and a JSON
 * object with no fields produce equal records (true, false, 20, DEFAULT_MAX_SIZE_UNIT).
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.AttachEncryptedReqDesc;
import msh.app.lib.req.iface.IReqDesc;

public record AttachmentEncryptedConditionItem(
        boolean inspectNested,
        boolean unreadableAsEncrypted,
        long maxSize,
        SizeUnit maxSizeUnit
) implements PolicyRuleConditionData {

    /**
     * Also covers an explicit 0 or negative maxSize arriving from JSON or direct construction,
     * which becomes 20.
     */
    public AttachmentEncryptedConditionItem {
        maxSize = maxSize <= 0 ? 20L : maxSize;
        maxSizeUnit = Objects.isNull(maxSizeUnit)
                ? AttachEncryptedReqDesc.DEFAULT_MAX_SIZE_UNIT
                : maxSizeUnit;
    }

    public static AttachmentEncryptedConditionItem defaults() {
        return new AttachmentEncryptedConditionItem(
                true,
                false,
                20L,
                AttachEncryptedReqDesc.DEFAULT_MAX_SIZE_UNIT
        );
    }

    /**
     * Absent inspectNested means true, while unreadableAsEncrypted is on only when it is exactly
     * Boolean.TRUE.
     */
    @JsonCreator
    public static AttachmentEncryptedConditionItem fromJson(
            @JsonProperty("inspectNested") Boolean inspectNested,
            @JsonProperty("unreadableAsEncrypted") Boolean unreadableAsEncrypted,
            @JsonProperty("maxSize") Long maxSize,
            @JsonProperty("maxSizeUnit") SizeUnit maxSizeUnit
    ) {
        return new AttachmentEncryptedConditionItem(
                Objects.isNull(inspectNested) || inspectNested,
                Boolean.TRUE.equals(unreadableAsEncrypted),
                Objects.isNull(maxSize)
                        ? 20L
                        : maxSize,
                maxSizeUnit
        );
    }

    @Override
    public String getDisplayName() {
        // Summary lines are joined with ", " to keep the label on a single line.
        return "Attachment encrypted: " + desc().summary().replace("\n", ", ");
    }

    @Override
    public IReqDesc toMilterDesc() {
        return desc();
    }

    private AttachEncryptedReqDesc desc() {
        return new AttachEncryptedReqDesc(
                inspectNested,
                unreadableAsEncrypted,
                maxSize,
                maxSizeUnit
        );
    }

}
