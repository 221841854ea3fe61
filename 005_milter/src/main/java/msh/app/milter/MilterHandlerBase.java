package msh.app.milter;

import com.sendmail.jilter.JilterEOMActions;
import com.sendmail.jilter.JilterHandler;
import com.sendmail.jilter.JilterStatus;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantCollection;
import msh.app.lib.ParticipantType;
import msh.app.lib.ReceivedMessage;
import msh.app.lib.action.AttachmentLoaderService;
import msh.app.lib.action.AttachmentSaverService;
import msh.app.lib.action.SystemProcessRunnerService;
import msh.app.lib.action.iface.MilterMessageActions;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.external.ScriptProcessExecutor;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.license.iface.ILicenseProvider;
import msh.app.lib.log.MessageLogDto;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.processor.MessageProcessor;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.settings.IPostfixMilterSettingsProvider;
import msh.app.milter.iface.IMilterStats;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * Handles one MTA connection: collects the envelope, headers and body of each message, runs the
 * rules over it at end of message with a {@link MessageProcessor} made from the context's
 * registrations, and answers with the verdict. The changes the rules make to the message reach
 * the MTA through {@link MilterMessageActions}, which this handler implements on the end of
 * message actions; the headers it was sent are kept to number the ones it changes or removes.
 */
@Slf4j
public class MilterHandlerBase implements JilterHandler, MilterMessageActions {
    /** Macro with the MTA's queue id, sent at end of message. */
    private static final String MACRO_QUEUE_ID = "i";

    protected final IContext context;

    private String sender;
    private final List<String> recipients = new ArrayList<>();
    /** The message's headers as the MTA holds them, changes made at end of message included. */
    private final MimeHeaderCollection headers = new MimeHeaderCollection();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private JilterEOMActions eomActions;
    private MessageLogDto messageLogDto;

    public MilterHandlerBase(IContext context) {
        this.context = context;
    }

    @Override
    public JilterStatus connect(String hostname, InetAddress hostaddr, Properties properties) {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus helo(String helohost, Properties properties) {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus envfrom(String[] argv, Properties properties) {
        reset();
        sender = address(argv[0]);
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus envrcpt(String[] argv, Properties properties) {
        recipients.add(address(argv[0]));
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus header(String headerf, String headerv) {
        // The MTA sends the value as it follows the colon, folded lines with bare line feeds.
        headers.add(MimeHeader.of(headerf, headerv.stripLeading().replaceAll("\r?\n", "\r\n")));
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus eoh() {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus body(ByteBuffer bodyp) {
        byte[] chunk = new byte[bodyp.remaining()];
        bodyp.get(chunk);
        body.writeBytes(chunk);
        return JilterStatus.SMFIS_CONTINUE;
    }

    /**
     * Runs the rules; any failure is logged and lets the message through as it came.
     */
    @Override
    public JilterStatus eom(JilterEOMActions eomActions, Properties properties) {
        this.eomActions = eomActions;
        long start = System.currentTimeMillis();
        IMilterStats stats = context.getAs(IMilterStats.class);
        try {
            String queueId = properties.getProperty(MACRO_QUEUE_ID, "");
            MimeMessage mimeMessage = ReceivedMessage.mimeMessage(new MimeHeaderCollection(headers), body.toByteArray());
            Message message = new Message(queueId, mimeMessage, envelope(), this);

            MessageProcessor.MilterHandlerStatusResponse response = messageProcessor().proceed(message);
            MilterHandlerStatus status = response.milterHandlerStatus();
            Message processed = Objects.requireNonNullElse(response.message(), message);
            context.getAs(IMessageLogger.class)
                .flush(context, status, messageLogDto, processed.getProcessingTrace(), processed);
            stats.messageProcessed(status.getType(), System.currentTimeMillis() - start);
            log.info("Queue id {}: {}", queueId, status.getType());
            return jilterStatus(status);
        }
        catch (Exception e) {
            log.error("Message from {} not processed: {}", sender, e.getMessage(), e);
            stats.messageFailed();
            return JilterStatus.SMFIS_ACCEPT;
        }
        finally {
            this.eomActions = null;
        }
    }

    @Override
    public JilterStatus abort() {
        reset();
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus close() {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public int getSupportedProcesses() {
        return PROCESS_CONNECT | PROCESS_HELO | PROCESS_ENVFROM | PROCESS_ENVRCPT | PROCESS_HEADER | PROCESS_BODY;
    }

    @Override
    public int getRequiredModifications() {
        return SMFIF_ADDHDRS | SMFIF_CHGHDRS | SMFIF_CHGBODY | SMFIF_ADDRCPT | SMFIF_DELRCPT;
    }

    @Override
    public void removeRecipient(String address) {
        run(() -> eomActions.delrcpt("<" + address + ">"));
    }

    @Override
    public void addRecipient(String address) {
        run(() -> eomActions.addrcpt("<" + address + ">"));
    }

    @Override
    public void addHeader(String name, String value) {
        run(() -> eomActions.addheader(name, value));
        headers.add(MimeHeader.of(name, value));
    }

    /**
     * The first header of that name gets the value and the others go, as MimeMessage.setHeader
     * does; without one, the header is added.
     */
    @Override
    public void modifyHeader(String name, String value) {
        int count = count(name);
        if (count == 0) {
            addHeader(name, value);
            return;
        }
        run(() -> eomActions.chgheader(name, 1, value));
        headers.set(indexOf(name), MimeHeader.of(name, value));
        removeFrom(name, 2, count);
    }

    @Override
    public void removeHeader(String name) {
        removeFrom(name, 1, count(name));
    }

    @Override
    public void replaceBody(byte[] newBody) {
        run(() -> eomActions.replacebody(ByteBuffer.wrap(newBody)));
    }

    /** A processor over the settings, licence and services as they are now. */
    private MessageProcessor messageProcessor() {
        return new MessageProcessor(context.getAs(IEnvContext.class),
            context.getAs(ILicenseProvider.class).getLicense(),
            context.getAs(IPostfixMilterSettingsProvider.class).get(),
            context.getAs(IMessageLogger.class),
            context.getAs(ThresholdProtector.class),
            context.getAs(BufferedReadFileToString.class),
            context.getAs(DirectoryServiceCacheQueryService.class),
            context.getAs(SendMessageService.class),
            // The engine looks scripts up as a ProcessRunnerService, the milter registers its executor.
            new SystemProcessRunnerService(context.getAs(ScriptProcessExecutor.class)),
            new AttachmentSaverService(),
            new AttachmentLoaderService(),
            this::prepareMessageLogDto,
            // The message logger writes the before and after bodies itself when it flushes.
            request -> { }) {
        };
    }

    /** Keeps the message as it came, before the rules change it, for the message log. */
    private void prepareMessageLogDto(Message message) {
        messageLogDto = new MessageLogDto(message.getMshId(), message.getQueueId(), sender,
            String.join(", ", recipients), message.getSubject(), MessageLogDto.mimeOf(message));
    }

    private ParticipantCollection envelope() {
        ParticipantCollection envelope = new ParticipantCollection();
        envelope.add(new Participant(ParticipantType.FROM, MailAddress.from(sender)));
        recipients.forEach(recipient -> envelope.add(new Participant(ParticipantType.TO, MailAddress.from(recipient))));
        return envelope;
    }

    private static JilterStatus jilterStatus(MilterHandlerStatus status) {
        return switch (status.getType()) {
            case ACCEPT -> JilterStatus.SMFIS_ACCEPT;
            case CONTINUE -> JilterStatus.SMFIS_CONTINUE;
            case DISCARD -> JilterStatus.SMFIS_DISCARD;
            case REJECT -> JilterStatus.SMFIS_REJECT;
            case TEMPFAIL -> JilterStatus.SMFIS_TEMPFAIL;
            case CUSTOM -> JilterStatus.makeCustomStatus(status.getResponseCode(), status.getStatusCode(),
                Objects.requireNonNullElse(status.getMessage(), "").split("\r?\n"));
        };
    }

    /** Removes the headers of that name numbered from..to, the last first so the others keep their numbers. */
    private void removeFrom(String name, int from, int to) {
        for (int index = to; index >= from; index--) {
            int number = index;
            run(() -> eomActions.chgheader(name, number, null));
        }
        for (int index = to; index >= from; index--)
            headers.remove(indexOf(name, index));
    }

    private int count(String name) {
        return (int) headers.stream().filter(header -> header.getName().equalsIgnoreCase(name)).count();
    }

    private int indexOf(String name) {
        return indexOf(name, 1);
    }

    /** Where the number-th header of that name is in the list. */
    private int indexOf(String name, int number) {
        int seen = 0;
        for (int index = 0; index < headers.size(); index++) {
            if (headers.get(index).getName().equalsIgnoreCase(name) && ++seen == number)
                return index;
        }
        return -1;
    }

    /** The address without the angle brackets that the MTA puts round it. */
    private static String address(String argument) {
        String address = argument.strip();
        return address.startsWith("<") && address.endsWith(">") ? address.substring(1, address.length() - 1) : address;
    }

    private void reset() {
        sender = null;
        recipients.clear();
        headers.clear();
        body.reset();
        messageLogDto = null;
    }

    private static void run(EomAction action) {
        try {
            action.run();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @FunctionalInterface
    private interface EomAction {
        void run() throws IOException;
    }
}
