/*
 * Rule action that describes forwarding the message, with its own sender, recipient and subject,
 * an optional template and an optional separator. Null from, to and subject become empty text,
 * while templateId stays null when it is absent.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;

public record ForwardMessageActionItem(String from, String to, String subject, String templateId,
		boolean insertSeparator) implements PolicyRuleActionData {
	@JsonCreator
	public ForwardMessageActionItem(@JsonProperty("from") String from, @JsonProperty("to") String to,
			@JsonProperty("subject") String subject, @JsonProperty("templateId") String templateId,
			@JsonProperty("insertSeparator") boolean insertSeparator) {
		this.from = Objects.isNull(from) ? "" : from;
		this.to = Objects.isNull(to) ? "" : to;
		this.subject = Objects.isNull(subject) ? "" : subject;
		this.templateId = templateId;
		this.insertSeparator = insertSeparator;
	}

	@Override
	@JsonIgnore
	public String getDisplayName() {
		return "Forward message - To: %s".formatted(to);
	}

	/**
	 * insertSeparator goes through a setter because the descriptor's constructor takes only the
	 * four strings.
	 */
	@Override
	public IActionDesc toMilterDesc() {
		ForwardMessageActionDesc desc = new ForwardMessageActionDesc(from, to, subject, templateId);
		desc.setInsertSeparator(insertSeparator);
		return desc;
	}
}
