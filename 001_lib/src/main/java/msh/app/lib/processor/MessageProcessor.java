/*
 * Runs one milter message through a chain of guard checks, then up to four rule phases, then
 * executes the collected actions. proceed returns ACCEPT without running any rules when settings,
 * license or license validity is missing or false, when the message already carries an X_MSH_TYPE
 * header, or when rules processing is suspended. Otherwise it dumps the message, builds one
 * class-keyed context shared by every collector and the executor, and gathers actions. It gathers
 * policy actions first and adds autoresponder, signature and disclaimer actions, in that order,
 * only if no policy action blocks. It then executes and post-processes the actions and dumps the
 * message again.
 */
package msh.app.lib.processor;

import java.time.ZonedDateTime;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.Header;
import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.MessageDump;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.ServerConfig;
import msh.app.lib.action.ActionCollector;
import msh.app.lib.action.ActionExecutor;
import msh.app.lib.action.AttachmentLoaderService;
import msh.app.lib.action.AttachmentSaverService;
import msh.app.lib.action.ProcessRunnerService;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.IActionDescCollection;
import msh.app.lib.attachments.StoredAttachmentCollection;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.external.ScriptResults;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.iface.ISignatureSettings;
import msh.app.lib.iface.MilterHandlerStatusType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.settings.IServerSettings;
import msh.app.lib.settings.RuleType;
import msh.app.lib.settings.RulesProcessingConfig;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.ContextAdapter;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * Lombok generates one constructor taking all thirteen final fields in declaration order.
 */
@lombok.AllArgsConstructor
public abstract class MessageProcessor {

    private final IEnvContext envContext;

    private final ILicense license;

    private final IPostfixMilterSettings postfixMilterSettings;

    private final IMessageLogger messageLogger;

    private final ThresholdProtector thresholdProtector;

    private final BufferedReadFileToString bufferedReadFileToString;

    private final DirectoryServiceCacheQueryService directoryServiceCacheQueryService;

    private final SendMessageService sendMessageService;

    private final ProcessRunnerService processRunnerService;

    private final AttachmentSaverService attachmentSaverService;

    private final AttachmentLoaderService attachmentLoaderService;

    /**
     * Invoked once per message, after all license checks and before the own-message check.
     */
    private final Consumer<Message> prepareMessageLogDtoHandler;

    /**
     * Invoked twice per processed message: with BEFORE_UPDATE before any rule runs and with
     * AFTER_UPDATE after postprocessing.
     */
    private final Consumer<PersistMessageContentRequest> persistMessageContentHandler;

    /**
     * Every return passes deinit true; only the full-processing path also returns the message.
     */
    public MilterHandlerStatusResponse proceed(Message message) {

        IMessageProcessingTrace messageProcessingTrace = message.getProcessingTrace();

        String mshId = message.getMshId();
        // The id header is set before any early return, so the message object carries it even when
        // processing is skipped.
        message.setHeader(Header.X_MSH_ID, mshId);

        // A missing logger is a hard failure, unlike missing settings or license, which only skip
        // processing.
        if (Objects.isNull(messageLogger)) {
            throw new UnsupportedOperationException("PROVIDE VALID IMESSAGELOGGER");
        }

        // Null-safe on both levels: a null settings object and a null server config both lead to
        // the ACCEPT skip below.
        ServerConfig serverConfig = Optional.ofNullable(postfixMilterSettings)
            .map(IServerSettings::getServerConfig)
            .orElse(null);

        if (Objects.isNull(serverConfig)) {
            messageProcessingTrace.info("Skipping processing message: No settings.");
            return new MilterHandlerStatusResponse(MilterHandlerStatus.ACCEPT, true);
        }

        // The logger is configured from settings before the license is checked.
        messageLogger.configure(serverConfig.getDiagnosticLogsConfig());

        if (Objects.isNull(license)) {
            messageProcessingTrace.info("Skipping processing message: No license.");
            return new MilterHandlerStatusResponse(MilterHandlerStatus.ACCEPT, true);
        }

        ILicenseValid licenseValid = license.getLicenseValid();
        if (Objects.isNull(licenseValid)) {
            messageProcessingTrace.info("Skipping processing message: Cannot validate license.");
            return new MilterHandlerStatusResponse(MilterHandlerStatus.ACCEPT, true);
        }

        // The license's stated reason is written into the trace for diagnosis.
        if (!licenseValid.getValue()) {
            messageProcessingTrace.info(
                "Skipping processing message: License is not valid: %s",
                licenseValid.getReason());
            return new MilterHandlerStatusResponse(MilterHandlerStatus.ACCEPT, true);
        }

        messageProcessingTrace.info("-- Preprocessing --");

        AttachmentCollection attachmentCollection = message.getAttachmentCollection();

        messageProcessingTrace.info(StringHelper.format("Found {} attachments.", attachmentCollection.size()));

        prepareMessageLogDtoHandler.accept(message);

        // Any X_MSH_TYPE header triggers the skip; its value is only logged.
        if (shouldSkipOwnGeneratedMessages(message.getHeaderCollection(), messageProcessingTrace)) {
            // skip messages generated by this milter itself
            return new MilterHandlerStatusResponse(MilterHandlerStatus.ACCEPT, true);
        }

        RulesProcessingConfig rulesProcessing = rulesProcessingConfig();
        // One timestamp is reused for the global check and each per-type check, so all decisions
        // in a call see the same instant.
        ZonedDateTime now = ZonedDateTime.now();

        // A present note is appended in parentheses, e.g. note "maint" gives "suspended (maint).";
        // an absent note adds nothing.
        if (!rulesProcessing.isProcessingEnabled(now)) {
            messageProcessingTrace.info(
                "Skipping processing message: Rules processing is suspended%s.",
                rulesProcessing
                    .getNote()
                    .map(n -> " (" + n + ")")
                    .orElse(""));
            return new MilterHandlerStatusResponse(MilterHandlerStatus.ACCEPT, true);
        }

        // Sender and subject are captured before rules can rewrite them, and both dumps receive
        // these original values.
        MailAddress originalFrom = message.getSender();
        String originalSubject = message.getSubject();

        persistMessageContentHandler.accept(
            new PersistMessageContentRequest(
                serverConfig.getDiagnosticLogsConfig(),
                MessageDump.Type.BEFORE_UPDATE,
                originalFrom,
                originalSubject,
                message));

        // Collectors and the executor look services up by class key. A fresh
        // MultiRecipientsMapDesc and ScriptResults are created per message, so their contents do
        // not carry over between messages.
        ContextAdapter messageContext = new ContextAdapter();
        messageContext.put(IMessageProcessingTrace.class, messageProcessingTrace);
        messageContext.put(IEnvContext.class, envContext);
        messageContext.put(ThresholdProtector.class, thresholdProtector);
        messageContext.put(BufferedReadFileToString.class, bufferedReadFileToString);
        // postfixMilterSettings is non-null here because serverConfig was derived from it.
        messageContext.put(TemplateCollection.class, postfixMilterSettings.getTemplateDescCollection());
        messageContext.put(StoredAttachmentCollection.class, postfixMilterSettings.getAttachmentDescCollection());
        messageContext.put(ISignatureSettings.class, postfixMilterSettings.getSignatureSettings());
        messageContext.put(MultiRecipientsMapDesc.class, new MultiRecipientsMapDesc());

        messageContext.put(ILicense.class, license);

        messageContext.put(DirectoryServiceCacheQueryService.class, directoryServiceCacheQueryService);

        messageContext.put(SendMessageService.class, sendMessageService);
        messageContext.put(ProcessRunnerService.class, processRunnerService);
        messageContext.put(ScriptResults.class, new ScriptResults());
        messageContext.put(AttachmentSaverService.class, attachmentSaverService);
        messageContext.put(AttachmentLoaderService.class, attachmentLoaderService);
        messageContext.put(ServerConfig.class, serverConfig);

        messageProcessingTrace.info("-- Policy rules --");
        IActionDescCollection policyRulesActions = proceedWithRules(
            messageContext,
            message,
            license,
            rulesProcessing.isEnabled(RuleType.POLICY, now),
            postfixMilterSettings.getPolicyRules());

        // Insertion order fixes execution order: policy, then autoresponder, signature and
        // disclaimer.
        LinkedList<IActionDesc> allActionsLinked = new LinkedList<>();
        allActionsLinked.addAll(policyRulesActions);

        // Only the policy actions are checked; a block there also skips the other three phases.
        if (blocksMessage(policyRulesActions)) {
            messageProcessingTrace.info(
                "Policy rules block the message; skipping autoresponder, signature and disclaimer rules.");
        } else {
            messageProcessingTrace.info("-- Autoresponder rules --");
            allActionsLinked.addAll(
                proceedWithRules(
                    messageContext,
                    message,
                    license,
                    rulesProcessing.isEnabled(RuleType.AUTORESPONDER, now),
                    postfixMilterSettings.getAutoresponderRules()));

            messageProcessingTrace.info("-- Signature rules --");
            allActionsLinked.addAll(
                proceedWithRules(
                    messageContext,
                    message,
                    license,
                    rulesProcessing.isEnabled(RuleType.SIGNATURE, now),
                    postfixMilterSettings.getSignatureRules()));

            messageProcessingTrace.info("-- Disclaimer rules --");
            allActionsLinked.addAll(
                proceedWithRules(
                    messageContext,
                    message,
                    license,
                    rulesProcessing.isEnabled(RuleType.DISCLAIMER, now),
                    postfixMilterSettings.getDisclaimerRules()));

        }

        messageProcessingTrace.info("-- Executing --");
        ActionExecutor actionExecutor = new ActionExecutor(messageContext, message, license);
        // The executor receives the combined list and decides the final milter status.
        MilterHandlerStatus handlerStatus = actionExecutor.proceed(allActionsLinked);

        messageProcessingTrace.info("-- Postprocessing --");
        // Runs after execution and before the after-update dump, so that dump reflects any
        // postprocessing changes.
        actionExecutor.postProcessing();

        persistMessageContentHandler.accept(
            new PersistMessageContentRequest(
                serverConfig.getDiagnosticLogsConfig(),
                MessageDump.Type.AFTER_UPDATE,
                originalFrom,
                originalSubject,
                message));

        messageProcessingTrace.info("Done.");

        // Unlike the early returns, this response carries the modified message.
        return new MilterHandlerStatusResponse(handlerStatus, true, message);
    }

    /**
     * Only BlockMessageActionDesc entries count; it is true if any maps to a blocking status type,
     * and false for an empty collection.
     */
    private boolean blocksMessage(IActionDescCollection actions) {
        return actions.stream()
            .filter(BlockMessageActionDesc.class::isInstance)
            .map(BlockMessageActionDesc.class::cast)
            .map(BlockMessageActionDesc::getMilterHandlerStatus)
            .map(MilterHandlerStatus::getType)
            .anyMatch(this::isBlockingStatus);
    }

    private boolean isBlockingStatus(MilterHandlerStatusType type) {
        // The switch expression covers every listed constant without a default, so a new
        // MilterHandlerStatusType constant fails compilation here until it is classified.
        return switch (type) {
            case DISCARD, REJECT, TEMPFAIL, CUSTOM -> true;
            case ACCEPT, CONTINUE -> false;
        };
    }

    private RulesProcessingConfig rulesProcessingConfig() {
        return postfixMilterSettings.getRulesProcessingConfig();
    }

    /**
     * Returns an empty collection without collecting when the rule type is suspended or when no
     * rule is active.
     */
    private IActionDescCollection proceedWithRules(
            IContext context,
            Message message,
            ILicense license,
            boolean ruleCollectionEnabled,
            IActionDesc rules) {

        IMessageProcessingTrace messageTrace = context.get(IMessageProcessingTrace.class);

        if (!ruleCollectionEnabled) {
            messageTrace.info("Rules processing suspended - skipping.");
            return new ActionDescCollection();
        }

        // Counts active rules by index over the rule set's action list.
        int numberOfActions = rules.getActions().size();
        int numberOfActive = 0;
        for (int index = 0; index < numberOfActions; index++) {
            IActionDesc action = rules.getActions().getAt(index);
            numberOfActive += action.isActive() ? 1 : 0;
        }

        messageTrace.info("Rules: %d, active: %d", numberOfActions, numberOfActive);

        // Example: three rules with none active log "Rules: 3, active: 0" and return empty, so no
        // ActionCollector is built.
        if (0 == numberOfActive) {
            return new ActionDescCollection();
        }

        messageTrace.info("-- Collecting --");
        ActionCollector actionCollector = new ActionCollector(context, message);
        // The collector receives the whole rule set, inactive rules included.
        return actionCollector.proceed(rules);
    }

    private boolean shouldSkipOwnGeneratedMessages(MimeHeaderCollection headers, IMessageProcessingTrace messageTrace) {
        MimeHeader mshTypeHeader = headers.getHeader(Header.X_MSH_TYPE);
        if (Objects.isNull(mshTypeHeader)) {
            return false;
        }

        String messageTypeHeaderValue = mshTypeHeader.getValue();

        messageTrace.info(
            "Message sent by %s '%s', skipping.",
            "MSH Postfix Milter",
            messageTypeHeaderValue);

        return true;
    }

    /**
     * deinit is true in every response built in proceed.
     */
    public record MilterHandlerStatusResponse(MilterHandlerStatus milterHandlerStatus, boolean deinit, Message message) {

        /**
         * The package-private two-argument form leaves message null, used by every early skip.
         */
        MilterHandlerStatusResponse(MilterHandlerStatus milterHandlerStatus, boolean deinit) {
            this(milterHandlerStatus, deinit, null);
        }

    }

    /**
     * Carries the dump type and the sender and subject captured before rules, alongside the
     * current message.
     */
    public record PersistMessageContentRequest(DiagnosticLogsConfig diagnosticLogsConfig, MessageDump.Type type,
            MailAddress originalFrom, String originalSubject, Message message) {
    }

}
