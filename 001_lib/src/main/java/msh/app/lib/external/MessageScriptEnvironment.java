package msh.app.lib.external;

import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.Message;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantType;

/**
 * Writes the message being processed to a temporary file and converts the message into the values of the environment
 * variables passed to the external script.
 *
 */
@Slf4j
@UtilityClass
public class MessageScriptEnvironment {

	// these are the environment variables of an external script

	/** The address the message was sent from. */
	public static final String SENDER = "MSH_SENDER";

	/** The addresses the message is sent to, comma separated. */
	public static final String RECIPIENTS = "MSH_RECIPIENTS";

	/** The subject of the message. */
	public static final String SUBJECT = "MSH_SUBJECT";

	/** The EMail message id of the message. */
	public static final String MESSAGE_ID = "MSH_MESSAGE_ID";

	/** The size of the message. */
	public static final String MESSAGE_SIZE = "MSH_MESSAGE_SIZE";

	/** The full path of the temporary file the message was written to. */
	public static final String MESSAGE_FILE = "MSH_MESSAGE_FILE";

	/** The queue id of the message, only on process steps, when the message is in the queue. */
	public static final String QUEUE_ID = "MSH_QUEUE_ID";

	/** The placeholder of the message file in the script arguments and script names. */
	public static final String MESSAGE_FILE_VARIABLE = "{message_file}";

	/** Holds the temporary message files inside the system temporary directory. */
	private static final String TEMP_DIRECTORY = "msh-scripts";

	/**
	 * Collects the environment variables values describing the message.
	 *
	 * @param message the message being processed
	 * @return the environment variables and their values
	 */
	public static Map<String, String> variables(Message message) {
		// A fresh ScriptResults means the message size is read anew on every call of this
		// overload.
		return variables(message, new ScriptResults());
	}

	/**
	 * Collects the environment variables values describing the message, the message size is read only once, like the
	 * other conditions do.
	 *
	 * @param message the message being processed
	 * @param results the size of the message is shared between the environment variables and the conditions, to reuse
	 * the value read
	 * @return the environment variables and their values
	 */
	public static Map<String, String> variables(Message message, ScriptResults results) {

		var variables = new LinkedHashMap<String, String>();

		// No sender gives an empty value rather than a missing variable. Every variable is always
		// set.
		variables.put(SENDER, clean(Optional.ofNullable(message.getSender())
							.map(InternetAddress::getAddress)
							.orElse("")));

		variables.put(RECIPIENTS, message.getRecipients(List.of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC)).stream()
							.map(Participant::mailAddress)
							.map(InternetAddress::getAddress)
							.map(MessageScriptEnvironment::clean)
							.collect(Collectors.joining(",")));

		variables.put(SUBJECT, clean(text(message::getSubject)));
		variables.put(MESSAGE_ID, clean(text(message::getMessageID)));
		// The size comes from the shared results, so it is read from the message once per
		// ScriptResults and is 0 when it cannot be read.
		variables.put(MESSAGE_SIZE, String.valueOf(results.messageSize(message)));
		// Outside the queue the id is null and the variable is empty.
		variables.put(QUEUE_ID, clean(Objects.toString(message.getQueueId(), "")));

		return variables;
	}

	/**
	 * Replaces the control characters of an environment variable value with spaces.
	 *
	 * @param value an environment variable value
	 * @return the value without control characters
	 */
	public static String clean(String value) {
		// Code points rather than chars keep surrogate pairs intact. C0 and C1 controls, including
		// newline, tab and NUL, become spaces, so "a\nb" becomes "a b" and a value stays on one
		// line.
		return Objects.toString(value, "").codePoints()
						.map(codePoint -> Character.isISOControl(codePoint) ? ' ' : codePoint)
						.collect(StringBuilder::new,
										StringBuilder::appendCodePoint,
										StringBuilder::append).toString();
	}

	/**
	 * Writes the message to a new temporary file which is readable only by the application.
	 *
	 * @param message the message to write
	 * @return the file holding the message, the caller is responsible for deleting it
	 * @throws IOException when the message file cannot be written
	 */
	public static Path writeMessage(Message message) throws IOException {

		// Permission attributes are only accepted by POSIX file systems. Elsewhere these calls
		// would throw UnsupportedOperationException, so the files are created with default
		// permissions.
		var posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

		var directory = Path.of(System.getProperty("java.io.tmpdir"), TEMP_DIRECTORY);
		// An existing directory is used as it is, and its permissions are not changed.
		if (!Files.isDirectory(directory)) {
			if (posix) {
				Files.createDirectories(directory, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
			} else {
				Files.createDirectories(directory);
			}
		}

		// createTempFile picks a unique name, so concurrent scripts never share a message file.
		var file = posix
				? Files.createTempFile(directory, "message-", ".eml", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
				: Files.createTempFile(directory, "message-", ".eml");

		// On any failure, including a MessagingException from the message, the partial file is
		// removed before the IOException is thrown. The caller only owns a file on success.
		try (var output = Files.newOutputStream(file)) {
			message.getMimeMessage().writeTo(output);
		} catch (Exception exception) {
			delete(file);
			throw new IOException("the message cannot be written: " + exception.getMessage(), exception);
		}

		return file;
	}

	/**
	 * Deletes the temporary message file, a failure only leaves the file behind, it never fails the rule.
	 *
	 * @param file the file to delete
	 */
	public static void delete(Path file) {
		try {
			Files.deleteIfExists(file);
		} catch (IOException exception) {
			log.warn("Cannot delete the temporary message file {}: {}", file, exception.getMessage());
		}
	}

	/** @return the value, or an empty text when it cannot be read from the message */
	private static String text(Callable<?> getter) {
		// A getter failure gives an empty value, so one unreadable header does not stop the others
		// from being set.
		try {
			return Objects.toString(getter.call(), "");
		} catch (Exception exception) {
			return "";
		}
	}
}
