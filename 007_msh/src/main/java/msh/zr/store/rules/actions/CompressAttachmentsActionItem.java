/*
 * Rule action that compresses attachments at or above a size threshold, with optional exclusions
 * by file name and by file type. A null unit becomes MB and null skip strings become empty, so the
 * display line and the AttachCompressActionDesc can read every field without null checks.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.SizeUnit;
import msh.app.lib.action.desc.AttachCompressActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * value is a primitive long, so under Jackson's default settings a payload without it binds as 0
 * instead of failing.
 */
public record CompressAttachmentsActionItem(long value, SizeUnit sizeUnit, String skipFileName, String skipFileType)
	implements PolicyRuleActionData {
	@JsonCreator
	public CompressAttachmentsActionItem(@JsonProperty("value") long value,
			@JsonProperty("sizeUnit") SizeUnit sizeUnit,
			@JsonProperty("skipFileName") String skipFileName,
			@JsonProperty("skipFileType") String skipFileType) {
		this.value = value;
		this.sizeUnit = Objects.isNull(sizeUnit) ? SizeUnit.MB : sizeUnit;
		this.skipFileName = Objects.isNull(skipFileName) ? "" : skipFileName;
		this.skipFileType = Objects.isNull(skipFileType) ? "" : skipFileType;
	}

	@Override
	public String getDisplayName() {
		String base = "Compress attachments greater or equal " + value + " " + sizeUnit.toString();
		String skips = "";

		// Blank skip values, including whitespace-only ones, are left out of the text but passed
		// unchanged to the milter description; for example 10, "*.pdf" and "" show as "... 10
		// <unit>, skip name "*.pdf"".
		if (!skipFileName.isBlank()) {
			skips += ", skip name \"" + skipFileName + "\"";
		}
		if (!skipFileType.isBlank()) {
			skips += ", skip type \"" + skipFileType + "\"";
		}

		return base + skips;
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new AttachCompressActionDesc(value, Objects.isNull(sizeUnit) ? SizeUnit.MB : sizeUnit, skipFileName, skipFileType);
	}
}
