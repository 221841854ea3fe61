/*
 * Wraps one received MimeMessage together with its envelope participants, and keeps edits to
 * headers and recipients in step with the mail server through MilterMessageActions when an
 * instance of it is supplied. The constructor records the current Content-Type,
 * Content-Transfer-Encoding and MIME-Version values. It also builds the final participant list
 * from the envelope sender, the To/Cc headers and the remaining envelope recipients. Header and
 * recipient methods change the local message first and then mirror each change to the milter.
 * After the body or MimeMessage has been changed, applyBodyChanges must be called: it sends the
 * new body and only those recorded content headers whose values now differ. Without milter
 * actions, every change stays local.
 */
package msh.app.lib;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.action.iface.MilterMessageActions;
import msh.app.lib.helpers.MimeAttachmentsHelper;
import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.iface.MilterHandlerStatusType;
import msh.app.lib.log.MessageProcessingTrace;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.lib.base.helpers.GuidHelper;
import msh.lib.base.helpers.StringHelper;

@Slf4j
public class Message {
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String MIME_VERSION = "MIME-Version";
    /**
     * These headers are recorded at construction and compared after a body change. MIME-Version is
     * only sent again when Content-Type has changed.
     */
    private static final java.util.List<String> CONTENT_HEADERS = java.util.List.of(
        CONTENT_TYPE, TRANSFER_ENCODING, MIME_VERSION);
    private static final String MESSAGE_ID = "Message-ID";
    /**
     * CR and LF are used by bodyOf to find the blank line that separates the headers from the
     * body.
     */
    private static final byte CR = '\r';
    private static final byte LF = '\n';

    /**
     * This is null when the three-argument constructor is used, and every mirroring step checks
     * for that.
     */
    private final MilterMessageActions milterActions;
    @Getter
    private final String mshId;
    @Getter
    private final String queueId;
    @Getter
    private final IMessageProcessingTrace processingTrace;
    @Getter
    private final ParticipantCollection participantCollection;
    @Getter
    private MimeMessage mimeMessage;
    /**
     * Holds the value of each content header as the mail server last saw it; empty means absent.
     * The keys are fixed to CONTENT_HEADERS here, and the header editing methods only update keys
     * that already exist. Keys compare case-insensitively, so "content-type" updates the
     * Content-Type entry.
     */
    private final java.util.Map<String, java.util.Optional<String>> postfixContentHeaders =
        new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    @Getter
    @Setter
    private MilterHandlerStatus milterHandlerStatus;

    public Message(String queueId, MimeMessage mimeMessage,
        ParticipantCollection envelopeParticipants, MilterMessageActions milterActions) {
        this.mshId = GuidHelper.random12();
        this.processingTrace = new MessageProcessingTrace();
        // The status stays ACCEPT until a handler sets a different one.
        this.milterHandlerStatus = new MilterHandlerStatus(MilterHandlerStatusType.ACCEPT);

        this.queueId = queueId;
        this.mimeMessage = mimeMessage;
        this.milterActions = milterActions;
        // The snapshot must be taken before any edit, because syncHeader later compares the edited
        // message against it.
        CONTENT_HEADERS.forEach(name -> postfixContentHeaders.put(name, header(mimeMessage, name)));

        // This runs last because it reads the To/Cc headers of the message assigned above.
        participantCollection = prepareFinalParticipants(envelopeParticipants);
    }

    public Message(String queueId, MimeMessage mimeMessage, ParticipantCollection participantCollection) {
        this(queueId, mimeMessage, participantCollection, null);
    }

    /**
     * The result holds the first envelope FROM, then every To header address, then every Cc header
     * address, then each envelope recipient found in neither header as BCC. Example: envelope
     * recipients a, b, c with To: a and Cc: d give TO a, CC d, BCC b and BCC c. Header addresses
     * that are not in the envelope are still included.
     */
    private ParticipantCollection prepareFinalParticipants(ParticipantCollection envelopeParticipants) {
        ParticipantCollection finalParticipants = new ParticipantCollection();
        Set<MailAddress> toRecipients = getRecipientsEmailAddressesFromHeaders(Header.TO);
        Set<MailAddress> ccRecipients = getRecipientsEmailAddressesFromHeaders(Header.CC);
        ParticipantCollection bccRecipients = new ParticipantCollection();

        // A message without an envelope FROM cannot be built; the constructor fails with
        // IllegalStateException.
        Participant envelopeFrom = envelopeParticipants.stream().filter(p -> p.type().equals(ParticipantType.FROM))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Sender participant not found (ParticipantType.FROM)"));

        var envelopeTo = envelopeParticipants.stream()
            .filter(p -> !p.type().equals(ParticipantType.FROM)).toList();

        // Matching uses MailAddress equality against the address sets parsed from the headers. Any
        // envelope participant that is not FROM counts as a recipient, whatever its type.
        envelopeTo.stream().filter(ma -> !toRecipients.contains(ma.mailAddress()))
            .filter(ma -> !ccRecipients.contains(ma.mailAddress()))
            .forEach(bccRecipients::add);

        // add collected items
        finalParticipants.add(envelopeFrom);
        toRecipients.forEach(to -> finalParticipants.add(
            new Participant(ParticipantType.TO, to)));
        ccRecipients.forEach(cc -> finalParticipants.add(
            new Participant(ParticipantType.CC, cc)));
        bccRecipients.stream().forEach(bcc -> finalParticipants.add(
            new Participant(ParticipantType.BCC, bcc.mailAddress())));

        return finalParticipants;
    }

    /**
     * Removes the participant from the list and from the milter envelope. For To or Cc, it then
     * rewrites that header from the remaining participants of the same type. Any type other than
     * CC rewrites To. The rewritten header holds bare addresses, so display names are lost, and it
     * becomes an empty string when nobody remains.
     */
    public void removeRecipient(Participant participant) {
        participantCollection.remove(participant);
        if (Objects.nonNull(milterActions)) {
            milterActions.removeRecipient(participant.mailAddress().getAddress());
        }

        // Bcc has no header, so removing it from the envelope is all that is needed.
        if (participant.type().equals(ParticipantType.BCC)) {
            return;
        }

        // remove from different header contains recipient
        ParticipantCollection recipients = participant.type().equals(ParticipantType.CC)
            ? getRecipients(List.of(ParticipantType.CC))
            : getRecipients(List.of(ParticipantType.TO)); // To recipient by default

        Header header = participant.type().equals(ParticipantType.CC) ? Header.CC : Header.TO;
        recipients.remove(participant);

        // update mime message header
        setHeader(header, recipients.stream()
            .map(Participant::mailAddress)
            .map(InternetAddress::getAddress)
            .collect(Collectors.joining(",")));
    }

    /**
     * Occurrences of the header are matched case-insensitively and merged into one set, so
     * duplicates collapse. Values that cannot be parsed are skipped by recipientsOf.
     */
    private java.util.Set<MailAddress> getRecipientsEmailAddressesFromHeaders(Header header) {
        if (!header.equals(Header.TO)
            && !header.equals(Header.CC)
            && !header.equals(Header.BCC)) {
            throw new java.lang.IllegalArgumentException(
                "getRecipients() only supports To/Cc/Bcc");
        }

        return getHeaderCollection().stream()
            .filter(h -> StringHelper.equalsIgnoreCase(h.getName(), header.toString()))
            .map(MimeHeader::getValue)
            .flatMap(value -> recipientsOf(header, value))
            .collect(Collectors.toSet());
    }

    /**
     * A header that fails to parse contributes no addresses instead of failing the constructor; it
     * is logged with the queue id.
     */
    private java.util.stream.Stream<MailAddress> recipientsOf(Header header, String value) {
        try {
            return MailAddress.parseList(value).stream();
        } catch (Exception e) {
            log.warn("Queue id {}: cannot read the {} header '{}': {}",
                queueId, header, value, e.getMessage());
            return java.util.stream.Stream.empty();
        }
    }

    /**
     * Any failure gives an empty string. An absent header still yields whatever getMessageID
     * returns.
     */
    public String getMessageID() {
        try {
            return mimeMessage.getMessageID();
        } catch (Exception ignore) {
            return StringHelper.empty();
        }
    }

    public String getSubject() {
        try {
            return mimeMessage.getSubject();
        } catch (Exception ignore) {
            return StringHelper.empty();
        }
    }

    /**
     * Tries From first, then Sender, and takes the first address of the first header that holds
     * any. Example: with no From and "Sender: x@y", it returns x@y. Parse errors are not caught
     * here, so they propagate.
     */
    public MailAddress getSender() {
        return java.util.stream.Stream.of(Header.FROM.toString(), SENDER_HEADER)
            .map(this::addressesIn).filter(addresses -> !addresses.isEmpty())
            .findFirst().map(List::getFirst)
            .orElseThrow(() -> new IllegalStateException("Sender address not found"));
    }

    private static final String SENDER_HEADER = "Sender";

    @SneakyThrows
    private java.util.List<MailAddress> addressesIn(String headerName) {
        // getHeader returns null for an absent header. Every occurrence is parsed, in order.
        return java.util.Optional.ofNullable(mimeMessage.getHeader(headerName)).stream()
            .flatMap(java.util.Arrays::stream)
            .flatMap(value -> MailAddress.parseList(value).stream())
            .toList();
    }

    /**
     * Changes the local message, mirrors the change to the milter, and updates the content-header
     * snapshot so that syncHeader will not send it again. Any exception ends the method silently,
     * and the remaining steps are skipped.
     */
    public void setHeader(String name, String newValue) {
        try {
            mimeMessage.setHeader(name, newValue);
            if (Objects.nonNull(milterActions)) {
                milterActions.modifyHeader(name, newValue);
                if (postfixContentHeaders.containsKey(name)) {
                    postfixContentHeaders.put(name, java.util.Optional.ofNullable(newValue));
                }
            }
        } catch (Exception e) { ; }
    }

    public void addHeader(String name, String value) {
        try {
            mimeMessage.addHeader(name, value);
            if (Objects.nonNull(milterActions)) {
                milterActions.addHeader(name, value);
                if (postfixContentHeaders.containsKey(name)) {
                    postfixContentHeaders.put(name, java.util.Optional.ofNullable(value));
                }
            }
        } catch (Exception e) { ; }
    }

    public void addHeader(Header header, String value) {
        addHeader(header.toString(), value);
    }

    public void setHeader(Header header, String value) {
        setHeader(header.toString(), value);
    }

    public void removeHeader(Header header) {
        removeHeader(header.toString());
    }

    /**
     * A removed content header is recorded as empty, so a later sync treats it as absent at the
     * server.
     */
    public void removeHeader(String name) {
        try {
            mimeMessage.removeHeader(name);
            if (Objects.nonNull(milterActions)) {
                milterActions.removeHeader(name);
                if (postfixContentHeaders.containsKey(name)) {
                    postfixContentHeaders.put(name, java.util.Optional.empty());
                }
            }
        } catch (Exception e) { ; }
    }

    /**
     * With a null delimiter, getHeader returns only the first occurrence. A missing header or a
     * MessagingException gives an empty Optional.
     */
    public java.util.Optional<MimeHeader> getOneHeader(String headerName) {
        return java.util.Optional.of(headerName)
            .map(name -> {
                try {
                    return mimeMessage.getHeader(name, null);
                } catch (MessagingException e) {
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .map(value -> new MimeHeader(headerName, value));
    }

    public java.util.Optional<MimeHeader> getOneHeader(Header header) {
        return java.util.Optional.of(header).map(Header::toString).flatMap(this::getOneHeader);
    }

    public MimeHeaderCollection getHeaderCollection() {
        return MimeMessageHelper.getHeaderCollection(mimeMessage);
    }

    /**
     * Only TO, CC and BCC are accepted, and a participant already present is ignored. The envelope
     * change goes to the milter first. The To/Cc lists are read before the new participant is
     * added; the matching list then gets the newcomer and its header is rewritten, joined with ",
     * ". Example: To a, b plus a new TO c gives "a, b, c".
     */
    public void addRecipient(Participant newRecipient) {
        if (!newRecipient.type().equals(ParticipantType.TO) && !newRecipient.type().equals(ParticipantType.CC)
                && !newRecipient.type().equals(ParticipantType.BCC)) {
            throw new java.lang.IllegalArgumentException("addRecipient() only supports To or Cc or Bcc");
        }
        if (participantCollection.contains(newRecipient)) {
            return;
        }

        if (Objects.nonNull(milterActions)) {
            milterActions.addRecipient(newRecipient.mailAddress().getAddress());
        }

        ParticipantCollection toRecipients = getRecipients(List.of(ParticipantType.TO));
        ParticipantCollection ccRecipients = getRecipients(List.of(ParticipantType.CC));
        participantCollection.add(newRecipient);

        // Bcc recipients are only added to the envelope, not to any header.
        if (newRecipient.type().equals(ParticipantType.BCC)) {
            return;
        }

        ParticipantCollection recipients = newRecipient.type().equals(ParticipantType.CC)
            ? ccRecipients
            : toRecipients;
        recipients.add(newRecipient);

        // add header to mime message
        Header header = newRecipient.type().equals(ParticipantType.CC)
            ? Header.CC
            : Header.TO;
        setHeader(header, recipients.stream()
            .map(Participant::mailAddress)
            .map(InternetAddress::getAddress)
            .collect(Collectors.joining(", ")));
    }

    /**
     * Returns a new collection holding the matching participants, so removing items from it does
     * not change participantCollection.
     */
    public ParticipantCollection getRecipients(Collection<ParticipantType> participantTypes) {
        ParticipantCollection filtered = new ParticipantCollection();
        participantCollection.stream().filter(p -> participantTypes.contains(p.type()))
            .forEach(filtered::add);
        return filtered;
    }

    /**
     * The whole message is serialized on every call to count its bytes.
     */
    @SneakyThrows
    public int getSize() {
        try (var outputStream = new java.io.ByteArrayOutputStream()) {
            mimeMessage.writeTo(outputStream);
            return outputStream.size();
        }
    }

    /**
     * Parses the stream into a new message with a fresh session. The content-header snapshot is
     * not touched, so applyBodyChanges compares the new message against what the server still
     * holds. MessagingException is rethrown unchecked.
     */
    public void replaceMimeMessage(java.io.InputStream inputStream) {
        try {
            Properties sessionProperties = new Properties();
            sessionProperties.setProperty("mail.host", "localhost");
            mimeMessage = new MimeMessage(Session.getInstance(sessionProperties), inputStream);
        } catch (MessagingException e) {
            throw new RuntimeException(e);
        }
    }

    public void replaceMimeMessage(MimeMessage mimeMessage) {
        this.mimeMessage = mimeMessage;
    }

    /**
     * Does nothing without milter actions. A single-part message sends the bytes that follow its
     * serialized headers, which is the transfer-encoded body. For a multipart message, or when
     * that path fails, the content is written through the DataHandler, after saving first if
     * Content-Type is missing. The headers are synced last, because saving can change Content-Type
     * and Content-Transfer-Encoding.
     */
    @SneakyThrows
    public void applyBodyChanges() {
        if (java.util.Objects.isNull(milterActions)) {
            return;
        }

        Optional<byte[]> encodedBody = singlePartEncodedBody();
        if (encodedBody.isPresent()) {
            milterActions.replaceBody(encodedBody.get());
        } else {
            if (header(mimeMessage, CONTENT_TYPE).isEmpty()) {
                saveKeepingMessageId(mimeMessage);
            }
            try (var outputStream = new java.io.ByteArrayOutputStream()) {
                mimeMessage.getDataHandler().writeTo(outputStream);
                milterActions.replaceBody(outputStream.toByteArray());
            }
        }
        syncContentHeaders();
    }

    /**
     * Returns empty for a multipart message, for any exception, or when no blank line is found. In
     * each case the caller falls back to the DataHandler path.
     */
    private Optional<byte[]> singlePartEncodedBody() {
        try {
            if (mimeMessage.isMimeType("multipart/*")) {
                return Optional.empty();
            }
            // Saving updates the content headers to match the content, so the serialized body and
            // the headers synced later agree.
            saveKeepingMessageId(mimeMessage);
            try (var out = new java.io.ByteArrayOutputStream()) {
                mimeMessage.writeTo(out);
                return bodyOf(out.toByteArray());
            }
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * saveChanges can generate a new Message-ID, so an existing one is put back. A message that
     * had none keeps the generated ID.
     */
    static void saveKeepingMessageId(MimeMessage mimeMessage) throws MessagingException {
        Optional<String> messageId = header(mimeMessage, MESSAGE_ID);
        mimeMessage.saveChanges();
        if (messageId.isPresent()) {
            mimeMessage.setHeader(MESSAGE_ID, messageId.get());
        }
    }

    /**
     * Finds the first CRLF CRLF and returns what follows it. Example: "A: b\r\n\r\nhi" has CR at
     * index 4, so the body is copied from index 8 and is "hi". The loop bound keeps index + 3 in
     * range. Headers separated only by bare LF give an empty result.
     */
    private static Optional<byte[]> bodyOf(byte[] message) {
        for (int index = 0; index + 3 < message.length; index++) {
            if (message[index] == CR && message[index + 1] == LF
                && message[index + 2] == CR && message[index + 3] == LF) {
                return Optional.of(java.util.Arrays.copyOfRange(message, index + 4, message.length));
            }
        }
        return Optional.empty();
    }

    /**
     * MIME-Version is only reconciled when Content-Type actually changed.
     */
    private void syncContentHeaders() {
        boolean typeChanged = syncHeader(CONTENT_TYPE);
        syncHeader(TRANSFER_ENCODING);
        if (typeChanged) {
            syncHeader(MIME_VERSION);
        }
    }

    /**
     * Values are compared after normalization, so 'text/plain; charset="UTF-8"' equals
     * 'text/plain;charset=utf-8' and nothing is sent. Otherwise the header is modified if the
     * server had it, added if it did not, or removed if the local message lacks it. The snapshot
     * is then updated and true is returned.
     */
    private boolean syncHeader(String name) {
        Optional<String> current = header(mimeMessage, name);
        Optional<String> postfix = postfixContentHeaders.get(name);
        if (normalized(current).equals(normalized(postfix))) {
            return false;
        }

        if (current.isPresent()) {
            if (postfix.isPresent()) {
                milterActions.modifyHeader(name, current.get());
            } else {
                milterActions.addHeader(name, current.get());
            }
        } else {
            milterActions.removeHeader(name);
        }
        postfixContentHeaders.put(name, current);
        return true;
    }

    /**
     * An absent value becomes "", so an absent header and an empty one compare equal.
     */
    private static String normalized(Optional<String> value) {
        return value
            .map(text -> text.replaceAll("\\s+", "")
                .replace("\"", "")
                .toLowerCase(Locale.ROOT))
            .orElse("");
    }

    /**
     * Returns the first occurrence with each line break and its surrounding spaces and tabs
     * collapsed to one space, then trimmed. A null message or a MessagingException gives empty.
     */
    private static Optional<String> header(MimeMessage mimeMessage, String name) {
        if (java.util.Objects.isNull(mimeMessage)) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(mimeMessage.getHeader(name, null))
                .map(value -> value.replaceAll("[ \\t]*\\r?\\n[ \\t]*", " ").trim());
        } catch (MessagingException e) {
            return Optional.empty();
        }
    }

    public java.time.ZonedDateTime getSentDate() {
        return MimeMessageHelper.getSentDate(mimeMessage);
    }

    public AttachmentCollection getAttachmentCollection() {
        return MimeAttachmentsHelper.extractAttachments(mimeMessage);
    }
}
