/*
 * Builds the pieces that drive MessageProcessor in tests: fake licences made with a dynamic proxy,
 * executable shell scripts, a MIME message with a fixed envelope, and a run method that wraps the
 * given actions in a single rule under a root group. Each milter change the processor requests
 * becomes one short text line, such as "addHeader X-Tag: on", so tests assert on strings. The list
 * of changes and the settings belong to the fixture instance and are shared by every run on it.
 */
package msh.app.lib.processor;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantCollection;
import msh.app.lib.ParticipantType;
import msh.app.lib.Rule;
import msh.app.lib.action.AttachmentSaverService;
import msh.app.lib.action.ProcessRunnerService;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.MilterMessageActions;
import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.lib.log.MessageLogDto;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.iface.IContext;

/**
 * Runs a message through MessageProcessor as the milter joins it: one policy rule holds the
 * actions, and what is reported to the MTA is recorded in {@link #mta}.
 */
class ProcessorFixture {

    /**
     * Never cleared, so changes from several runs on one fixture pile up in call order.
     */
    final List<String> mta = new ArrayList<>();

    final PostfixMilterSettings settings = new PostfixMilterSettings();

    /**
     * Stays null unless a test assigns it, and run passes it unchanged to MessageProcessor.
     */
    ProcessRunnerService runner;

    /** A script body: waits $1 seconds, then writes the other arguments to the file $2. */
    static final String RECORD = "sleep \"$1\"; out=\"$2\"; shift 2; echo \"$@\" > \"$out\"";

    /**
     * Only getLicenseType and getLicenseValid are answered, and any other interface method returns
     * null. An invalid licence gives the reason "Expired." and a valid one gives a null reason.
     */
    static ILicense license(LicenseType type, boolean valid) {
        ILicenseValid licenseValid = new ILicenseValid() {
            public boolean getValue() {
                return valid;
            }

            public String getReason() {
                return valid ? null : "Expired.";
            }
        };
        return (ILicense) Proxy.newProxyInstance(ILicense.class.getClassLoader(), new Class<?>[] {ILicense.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getLicenseType" -> type;
                case "getLicenseValid" -> licenseValid;
                default -> null;
            });
    }

    /**
     * Writes an executable shell script that only its owner may change.
     */
    static void script(Path directory, String name, String body) throws IOException {
        // createDirectories also creates missing parents and returns the directory, so the script
        // path resolves inside it. writeString replaces any file that is already there.
        Path script = Files.createDirectories(directory).resolve(name);
        Files.writeString(script, "#!/bin/sh\n" + body + "\n");
        // The rwx------ mode lets only the owner read, write and run the file. Setting it needs a
        // POSIX file system and throws UnsupportedOperationException on others.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
    }

    /**
     * From alice to bob, Cc carol, with dave as Bcc in the envelope.
     */
    static MimeMessage mime(String subject, MimeHeaderCollection headers, AttachmentCollection attachments) {
        return MimeMessageHelper.builder().from("alice@example.com").to("bob@example.com").cc("carol@example.com")
            .subject(subject).text("Hello Bob").headers(headers).attachments(attachments).build();
    }

    Message message(MimeMessage mime) {
        // The envelope types all three recipients as TO, including one that is absent from the
        // headers, which is how a Bcc recipient reaches the milter.
        ParticipantCollection envelope = new ParticipantCollection();
        envelope.add(new Participant(ParticipantType.FROM, MailAddress.from("alice@example.com")));
        for (String recipient : List.of("bob@example.com", "carol@example.com", "dave@example.com")) {
            envelope.add(new Participant(ParticipantType.TO, MailAddress.from(recipient)));
        }
        // Each callback records only its name and arguments. replaceBody records its name without
        // the bytes.
        return new Message("Q1", mime, envelope, new MilterMessageActions() {
            public void removeRecipient(String address) {
                mta.add("removeRecipient " + address);
            }

            public void addRecipient(String address) {
                mta.add("addRecipient " + address);
            }

            public void addHeader(String name, String value) {
                mta.add("addHeader " + name + ": " + value);
            }

            public void modifyHeader(String name, String value) {
                mta.add("modifyHeader " + name + ": " + value);
            }

            public void removeHeader(String name) {
                mta.add("removeHeader " + name);
            }

            public void replaceBody(byte[] body) {
                mta.add("replaceBody");
            }
        });
    }

    MessageProcessor.MilterHandlerStatusResponse run(Message message, ILicense license, IActionDesc... actions) {
        // Each run replaces the policy rules in the shared settings, so only the rule from the
        // latest run is configured.
        Rule rule = new Rule("rule");
        rule.getActions().addAll(List.of(actions));
        PolicyRulesGroup root = new PolicyRulesGroup("root");
        root.getActions().add(rule);
        settings.setPolicyRules(root);
        // This logger ignores both configuration and flushes, so runs write no diagnostic logs.
        IMessageLogger logger = new IMessageLogger() {
            public void configure(DiagnosticLogsConfig config) {
            }

            public void flush(IContext context, MilterHandlerStatus status, MessageLogDto dto,
                IMessageProcessingTrace trace, Message logged) {
            }
        };
        // The remaining collaborators are passed as null or as callbacks that do nothing. The
        // proceed result is returned to the test as it is.
        return new MessageProcessor(new EnvContextAdapter(), license, settings, logger, null, null, null, null, runner,
            new AttachmentSaverService(), null, logged -> { }, request -> { }) { }.proceed(message);
    }

    MessageProcessor.MilterHandlerStatusResponse run(Message message, IActionDesc... actions) {
        // Defaults to a valid FULL licence for tests that are not about licensing.
        return run(message, license(LicenseType.FULL, true), actions);
    }
}
