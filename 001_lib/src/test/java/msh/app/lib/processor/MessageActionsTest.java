/*
 * Runs the verdict, subject, header, recipient, format and exec actions through ProcessorFixture.
 * Each test checks the message afterwards and the change lines recorded in fixture.mta, each an
 * operation name followed by its argument, such as "modifyHeader Subject: …". message() builds a
 * message with subject "Quarterly report" and three extra headers: two X-Spam headers for the
 * wildcard removal and X-Origin for the replacement. The fixture's message is expected to hold
 * three recipients, with carol on Cc and dave on Bcc.
 */
package msh.app.lib.processor;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.ModifyMessageSubjectType;
import msh.app.lib.ParticipantType;
import msh.app.lib.action.SystemProcessRunnerService;
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.desc.ChangeMessageFormatActionDesc;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.desc.HeaderRemoveActionDesc;
import msh.app.lib.action.desc.HeaderReplaceActionDesc;
import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.desc.RecipientAddActionDesc;
import msh.app.lib.action.desc.RecipientRemoveActionDesc;
import msh.app.lib.action.desc.RunExecActionDesc;
import msh.app.lib.action.desc.SubjectModifyActionDesc;
import msh.app.lib.action.desc.SubjectRewriteActionDesc;
import msh.app.lib.external.ExternalScriptSettings;
import msh.app.lib.external.ScriptProcessExecutor;
import msh.app.lib.format.MessageFormatConvertType;
import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.helpers.MimeMessageHtmlExtractor;
import msh.app.lib.iface.MilterHandlerStatusType;
import msh.app.lib.templates.ContentFormatType;
import msh.lib.base.SearchPatternType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The actions on the verdict, subject, headers and recipients, as the MTA is told of them.
 */
class MessageActionsTest {

    private final ProcessorFixture fixture = new ProcessorFixture();

    private Message message() {
        MimeHeaderCollection headers = new MimeHeaderCollection();
        headers.add(MimeHeader.of("X-Spam-Status", "No"));
        headers.add(MimeHeader.of("X-Spam-Score", "0.1"));
        headers.add(MimeHeader.of("X-Origin", "web"));
        return fixture.message(ProcessorFixture.mime("Quarterly report", headers, new AttachmentCollection()));
    }

    static Stream<MilterHandlerStatus> blockingStatuses() {
        // Three plain verdicts, plus one custom reply made of SMTP code 550, enhanced code 5.7.1
        // and a text.
        return Stream.of(new MilterHandlerStatus(MilterHandlerStatusType.REJECT),
            new MilterHandlerStatus(MilterHandlerStatusType.DISCARD),
            new MilterHandlerStatus(MilterHandlerStatusType.TEMPFAIL),
            new MilterHandlerStatus("550", "5.7.1", "Not accepted here"));
    }

    @ParameterizedTest
    @MethodSource("blockingStatuses")
    void blockMessageGivesItsStatus(MilterHandlerStatus status) {
        // isSameAs checks that the action's own status object comes back, not an equal copy.
        assertThat(fixture.run(message(), new BlockMessageActionDesc(status)).milterHandlerStatus()).isSameAs(status);
    }

    @ParameterizedTest
    @CsvSource({"PREPEND_TEXT, [EXT] Quarterly report", "APPEND_TEXT, Quarterly report [EXT]", "USE_THIS, [EXT]"})
    void modifySubject(ModifyMessageSubjectType type, String expected) {
        Message message = message();
        fixture.run(message, new SubjectModifyActionDesc("[EXT]", type));

        assertThat(message.getSubject()).isEqualTo(expected);
        // The new subject must show both in the message and in a header change sent to the MTA.
        assertThat(fixture.mta).contains("modifyHeader Subject: " + expected);
    }

    @Test
    void rewriteSubjectReplacesEachMatch() {
        Message message = message();
        // The (?i) flag makes the pattern match "Quarterly" despite the lower-case pattern text.
        fixture.run(message, new SubjectRewriteActionDesc("(?i)quarterly", "Annual"));

        assertThat(fixture.mta).contains("modifyHeader Subject: Annual report");
    }

    @Test
    void headersAreAddedModifiedAndRemovedByPattern() {
        Message message = message();
        // The three actions run in order in one pass, so the removal sees the headers after the
        // add and the replace.
        fixture.run(message, new HeaderAddActionDesc("X-Tag", "checked"),
            new HeaderReplaceActionDesc("X-Origin", "mail"),
            new HeaderRemoveActionDesc("x-spam-*", SearchPatternType.WILDCARDS));

        // The lower-case pattern "x-spam-*" removes both X-Spam headers, so header wildcards are
        // expected to ignore case.
        assertThat(fixture.mta).contains("addHeader X-Tag: checked", "modifyHeader X-Origin: mail",
            "removeHeader X-Spam-Status", "removeHeader X-Spam-Score");
        assertThat(message.getOneHeader("X-Origin")).map(MimeHeader::getValue).hasValue("mail");
        assertThat(message.getOneHeader("X-Spam-Score")).isEmpty();
    }

    @Test
    void recipientIsAddedAsCcAndRemovedByPattern() {
        Message message = message();
        // Each removal lists only one participant type, so carol is looked for only on Cc and dave
        // only on Bcc.
        fixture.run(message, new RecipientAddActionDesc("erin@example.com", ParticipantType.CC),
            RecipientRemoveActionDesc.builder().emailAddress("carol@*").matchUsing(SearchPatternType.WILDCARDS)
                .removeFrom(List.of(ParticipantType.CC)).build(),
            RecipientRemoveActionDesc.builder().emailAddress("dave@*").matchUsing(SearchPatternType.WILDCARDS)
                .removeFrom(List.of(ParticipantType.BCC)).build());

        // Recipient changes go to the envelope, and no line may rewrite the To header.
        assertThat(fixture.mta).contains("addRecipient erin@example.com", "removeRecipient carol@example.com",
            "removeRecipient dave@example.com").noneMatch(change -> change.startsWith("modifyHeader To"));
        // With carol gone, the Cc header holds only the added address.
        assertThat(message.getOneHeader(Header.CC)).map(MimeHeader::getValue).hasValue("erin@example.com");
    }

    @Test
    void moveAllRecipientsToBccDropsToAndCcButKeepsTheEnvelope() {
        Message message = message();
        fixture.run(message, new MoveAllRecipientsToBccActionDesc());

        // The To and Cc headers go, but no envelope recipient is removed, so delivery to all three
        // stays.
        assertThat(fixture.mta).contains("removeHeader To", "removeHeader Cc")
            .noneMatch(change -> change.startsWith("removeRecipient"));
        // All three recipients are now expected to count as Bcc.
        assertThat(message.getRecipients(List.of(ParticipantType.BCC))).hasSize(3);
    }

    @Test
    void changeMessageFormatTurnsTextIntoHtmlAndHtmlIntoText() throws Exception {
        Message text = message();
        // The default descriptor converts a plain text message into a multipart/alternative
        // message with an HTML part built from the text.
        fixture.run(text, new ChangeMessageFormatActionDesc());

        assertThat(text.getMimeMessage().getContentType()).startsWith("multipart/alternative");
        assertThat(MimeMessageHtmlExtractor.extract(text.getMimeMessage(), ContentFormatType.HTML))
            .hasValueSatisfying(html -> assertThat(html).contains("<body>", "Hello Bob"));
        assertThat(fixture.mta).contains("replaceBody");

        Message html = fixture.message(MimeMessageHelper.builder().from("alice@example.com").to("bob@example.com")
            .subject("Html").html("<p>Hi <b>Bob</b></p>").build());
        // HTML_TO_TEXT turns the HTML-only message into a single text/plain part; the two null
        // arguments leave the remaining options unset.
        fixture.run(html, new ChangeMessageFormatActionDesc(MessageFormatConvertType.HTML_TO_TEXT, null, null));

        assertThat(html.getMimeMessage().getContentType()).startsWith("text/plain");
        // The tags are dropped and only the words stay, with whitespace differences ignored.
        assertThat(html.getMimeMessage().getContent().toString()).isEqualToIgnoringWhitespace("Hi Bob");
    }

    @Test
    void runExecutableWaitsForTheProgramUnlessAsync(@TempDir Path scripts) throws Exception {
        ProcessorFixture.script(scripts, "record.sh", ProcessorFixture.RECORD);
        // The executor runs scripts from the temporary folder only, so the action names a script
        // by its file name alone.
        fixture.runner = new SystemProcessRunnerService(
            new ScriptProcessExecutor(ExternalScriptSettings.of(scripts.toString(), 2)));
        // The {message:subject} placeholder in the arguments is expanded before the script starts,
        // so sync.txt holds the subject.
        fixture.run(message(), new RunExecActionDesc("record.sh", "0 sync.txt {message:subject}", false),
            new RunExecActionDesc("record.sh", "1 async.txt done", true));

        Path async = scripts.resolve("async.txt");
        assertThat(scripts.resolve("sync.txt")).hasContent("Quarterly report");
        // Right after run returns, the synchronous output exists but the asynchronous one does not
        // yet, so the runner waits only for the first program.
        assertThat(async).doesNotExist();
        // Polls up to 100 times at 50 ms, about 5 seconds, and also waits while the file is empty,
        // since it may exist before its content is written.
        for (int wait = 0; wait < 100 && (!Files.exists(async) || Files.size(async) == 0); wait++) {
            Thread.sleep(50);
        }
        assertThat(async).hasContent("done");
    }
}
