/*
 * Rule action that prepends text to the subject, appends text to it or replaces it. A null mode
 * shows as "Prepend text", and a null text is both shown and sent as empty.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import msh.app.lib.action.desc.SubjectModifyActionDesc;
import msh.app.lib.action.iface.IActionDesc;

public record ModifySubjectActionItem(ModifyMessageSubjectType mode, String text) implements PolicyRuleActionData {
	@Override
	@JsonIgnore
	public String getDisplayName() {
		ModifyMessageSubjectType resolvedMode = Objects.isNull(mode) ? ModifyMessageSubjectType.PREPEND_TEXT : mode;
		String modeLabel = switch (resolvedMode) {
			case PREPEND_TEXT -> "Prepend text";
			case APPEND_TEXT -> "Append text";
			case USE_THIS -> "Use this";
		};

		return "Modify subject - %s: %s".formatted(modeLabel, Objects.isNull(text) ? "" : text);
	}

	@Override
	public IActionDesc toMilterDesc() {
		// The local enum is converted to msh.app.lib.ModifyMessageSubjectType through its value
		// string; for example, APPEND_TEXT passes "append-text", and a null mode passes null to
		// fromString.
		String modeValue = Objects.isNull(mode) ? null : mode.getValue();
		return new SubjectModifyActionDesc(Objects.isNull(text) ? "" : text, msh.app.lib.ModifyMessageSubjectType.fromString(modeValue));
	}
}
