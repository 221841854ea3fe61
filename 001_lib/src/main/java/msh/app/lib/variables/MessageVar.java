package msh.app.lib.variables;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import msh.app.lib.Attachment;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.iface.IVariable;
import msh.lib.base.iface.IContext;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The {@code message:…} variables: {@code id}, {@code size:b|kb|mb}, {@code headers:count},
 * {@code header:NAME}, {@code attachments:count}, {@code attachments:size:b|kb|mb},
 * {@code attachments:filenames} and {@code attachments:filenames_perline:PREFIX}.
 */
@AllArgsConstructor
public class MessageVar implements IVariable {

	private static final String ATTACHMENTS_SIZE = "attachments:size:";

	private static final String HEADER = "header:";

	private static final String FILENAMES_PERLINE = "attachments:filenames_perline";

	private final IContext context;

	@Override
	public String getName() {
		return "message";
	}

	/**
	 * Null without a message, and for an unknown variable (which is traced).
	 */
	@Override
	public String proceed(Message message, ContentFormatType format, String variable) {
		if (Objects.isNull(message)) {
			return null;
		}
		final var name = variable.toLowerCase(Locale.ROOT);
		if (name.startsWith(HEADER)) {
			return message.getOneHeader(variable.substring(HEADER.length())).map(MimeHeader::getValue).orElse("");
		}
		if (name.startsWith(ATTACHMENTS_SIZE)) {
			return size(attachments(message).stream().mapToLong(Attachment::size).sum(), name.substring(ATTACHMENTS_SIZE.length()));
		}
		if (name.equals(FILENAMES_PERLINE) || name.startsWith(FILENAMES_PERLINE + ":")) {
			final var prefix = name.equals(FILENAMES_PERLINE) ? "" : variable.substring(FILENAMES_PERLINE.length() + 1);
			return filenamesPerLine(attachments(message), prefix, format);
		}
		return switch (name) {
			case "id" -> message.getMshId();
			case "size", "size:b" -> String.valueOf(message.getSize());
			case "size:kb", "size:mb" -> size(message.getSize(), name.substring("size:".length()));
			case "headers:count" -> String.valueOf(message.getHeaderCollection().size());
			case "attachments:count" -> String.valueOf(attachments(message).size());
			case "attachments:filenames" -> attachments(message).stream().map(Attachment::fileName).collect(Collectors.joining(", "));
			default -> unknown(variable);
		};
	}

	private List<Attachment> attachments(Message message) {
		return message.getAttachmentCollection().stream().toList();
	}

	/**
	 * Whole units, rounded down: 12 287 bytes are 11 kB.
	 */
	private static String size(long bytes, String unit) {
		return switch (unit) {
			case "kb" -> String.valueOf(bytes / 1024);
			case "mb" -> String.valueOf(bytes / (1024 * 1024));
			default -> String.valueOf(bytes);
		};
	}

	/**
	 * One file name a line after the prefix; in HTML the names and the prefix are escaped here and
	 * the lines are joined with {@code <br>}, so the value is not escaped again.
	 */
	private static String filenamesPerLine(List<Attachment> attachments, String prefix, ContentFormatType format) {
		final var html = format == ContentFormatType.HTML;
		return attachments.stream()
				.map(attachment -> prefix + Objects.toString(attachment.fileName(), ""))
				.map(line -> html ? StringEscapeUtils.escapeHtml4(line) : line)
				.collect(Collectors.joining(html ? "<br>" : "\n"));
	}

	private String unknown(String variable) {
		if (Objects.nonNull(context) && context.get(IMessageProcessingTrace.class) instanceof IMessageProcessingTrace trace) {
			trace.warning("Unknown message variable 'message:%s'", variable);
		}
		return null;
	}
}
