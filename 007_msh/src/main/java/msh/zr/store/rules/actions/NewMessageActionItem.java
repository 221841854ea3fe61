/*
 * Rule action that produces a separate new message with its own addresses, subject, optional
 * template, attachments and extra headers. The JSON constructor turns null strings into empty text
 * and null lists into empty lists, except templateId, which may stay null. toMilterDesc copies the
 * fields into a NewMessageActionDesc and converts each AttachmentEntry and HeaderEntry, in list
 * order, into the library's file and header collections.
 */
package msh.zr.store.rules.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import msh.app.lib.FileCollection;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;

public record NewMessageActionItem(String from, String to, String cc, String bcc, String subject, String templateId,
		List<AttachmentEntry> attachments, List<HeaderEntry> headers) implements PolicyRuleActionData {
	@JsonCreator
	public NewMessageActionItem(@JsonProperty("from") String from, @JsonProperty("to") String to,
			@JsonProperty("cc") String cc, @JsonProperty("bcc") String bcc, @JsonProperty("subject") String subject,
			@JsonProperty("templateId") String templateId,
			@JsonProperty("attachments") List<AttachmentEntry> attachments,
			@JsonProperty("headers") List<HeaderEntry> headers) {
		this.from = Objects.isNull(from) ? "" : from;
		this.to = Objects.isNull(to) ? "" : to;
		this.cc = Objects.isNull(cc) ? "" : cc;
		this.bcc = Objects.isNull(bcc) ? "" : bcc;
		this.subject = Objects.isNull(subject) ? "" : subject;
		this.templateId = templateId;
		// List.copyOf makes unmodifiable copies, so later changes to the caller's list do not
		// reach the record, and a null element throws NullPointerException.
		this.attachments = Objects.isNull(attachments) ? List.of() : List.copyOf(attachments);
		this.headers = Objects.isNull(headers) ? List.of() : List.copyOf(headers);
	}

	@Override
	@JsonIgnore
	public String getDisplayName() {
		// Takes the first non-blank value of to, cc and bcc; for example, an empty to with cc
		// "ops" shows "New message - To: ops", and all blank shows an empty recipient.
		String recipient = Stream.of(to, cc, bcc)
			.filter(value -> !value.isBlank())
			.findFirst()
			.orElse("");

		return "New message - To: %s".formatted(recipient);
	}

	@Override
	public IActionDesc toMilterDesc() {
		NewMessageActionDesc desc = new NewMessageActionDesc();
		desc.setFrom(from);
		desc.setTo(to);
		desc.setCc(cc);
		desc.setBcc(bcc);
		desc.setSubject(subject);
		desc.setTemplateId(templateId);

		FileCollection files = new FileCollection();
		attachments.stream()
			.map(AttachmentEntry::toMilterFile)
			.forEach(files::add);
		desc.setAttachments(files);

		MimeHeaderCollection mimeHeaders = new MimeHeaderCollection();
		headers.stream()
			.map(h -> MimeHeader.of(h.name(), h.value()))
			.forEach(mimeHeaders::add);
		desc.setHeaders(mimeHeaders);

		return desc;
	}
}
