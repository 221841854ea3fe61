package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import msh.app.lib.action.desc.SubjectRewriteActionDesc;
import msh.app.lib.action.iface.IActionDesc;

/**
 * Holds a subject rewrite as a regex and its replacement. There is no custom constructor, so
 * either field may be null.
 */
public record RewriteSubjectActionItem(
		String regex,
		String replaceWith) implements PolicyRuleActionData {
	/**
	 * JsonIgnore keeps the display name out of serialized JSON. A null regex shows as "/null/".
	 */
	@Override
	@JsonIgnore
	public String getDisplayName() {
		return "Rewrite subject - /%s/ -> %s".formatted(regex, replaceWith);
	}

	@Override
	public IActionDesc toMilterDesc() {
		return new SubjectRewriteActionDesc(regex, replaceWith);
	}
}
