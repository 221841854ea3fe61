package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.app.lib.action.desc.AttachRemoveSizeActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Holds a rule action that removes attachments by comparing their size with a threshold, builds
 * its display text and converts it to an AttachRemoveSizeActionDesc.
 */
public record RemoveAttachmentsBySizeActionItem(long value, SizeUnit sizeUnit, ComparisonType compareType)
		implements PolicyRuleActionData {

	/**
	 * Unit and comparison default to KB and GE when absent. The value is stored as given, with no
	 * range check, so zero or negative numbers pass through, and an absent JSON value arrives as
	 * 0.
	 */
	@JsonCreator
	public RemoveAttachmentsBySizeActionItem(
			@JsonProperty("value") long value,
			@JsonProperty("sizeUnit") SizeUnit sizeUnit,
			@JsonProperty("compareType") ComparisonType compareType) {
		this.value = value;
		this.sizeUnit = Objects.isNull(sizeUnit) ? SizeUnit.KB : sizeUnit;
		this.compareType = Objects.isNull(compareType) ? ComparisonType.GE : compareType;
	}

	@Override
	public String getDisplayName() {
		// With value 500 and the defaults, the text is "Remove attachments by size ", then GE's
		// full form, then " 500 " and KB's string form.
		return "Remove attachments by size " + compareType.toStringFull() + " " + value + " " + sizeUnit.toString();
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new AttachRemoveSizeActionDesc(value,
				sizeUnit != null ? sizeUnit : SizeUnit.KB,
				compareType != null ? compareType : ComparisonType.GE);
	}
}
