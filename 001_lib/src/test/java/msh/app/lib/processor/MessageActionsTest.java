package msh.app.lib.processor;

import static org.assertj.core.api.Assertions.assertThat;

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
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.desc.HeaderRemoveActionDesc;
import msh.app.lib.action.desc.HeaderReplaceActionDesc;
import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.desc.RecipientAddActionDesc;
import msh.app.lib.action.desc.RecipientRemoveActionDesc;
import msh.app.lib.action.desc.SubjectModifyActionDesc;
import msh.app.lib.action.desc.SubjectRewriteActionDesc;
import msh.app.lib.iface.MilterHandlerStatusType;
import msh.lib.base.SearchPatternType;

import org.junit.jupiter.api.Test;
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
        return Stream.of(new MilterHandlerStatus(MilterHandlerStatusType.REJECT),
            new MilterHandlerStatus(MilterHandlerStatusType.DISCARD),
            new MilterHandlerStatus(MilterHandlerStatusType.TEMPFAIL),
            new MilterHandlerStatus("550", "5.7.1", "Not accepted here"));
    }

    @ParameterizedTest
    @MethodSource("blockingStatuses")
    void blockMessageGivesItsStatus(MilterHandlerStatus status) {
        assertThat(fixture.run(message(), new BlockMessageActionDesc(status)).milterHandlerStatus()).isSameAs(status);
    }

    @ParameterizedTest
    @CsvSource({"PREPEND_TEXT, [EXT] Quarterly report", "APPEND_TEXT, Quarterly report [EXT]", "USE_THIS, [EXT]"})
    void modifySubject(ModifyMessageSubjectType type, String expected) {
        Message message = message();
        fixture.run(message, new SubjectModifyActionDesc("[EXT]", type));

        assertThat(message.getSubject()).isEqualTo(expected);
        assertThat(fixture.mta).contains("modifyHeader Subject: " + expected);
    }

    @Test
    void rewriteSubjectReplacesEachMatch() {
        Message message = message();
        fixture.run(message, new SubjectRewriteActionDesc("(?i)quarterly", "Annual"));

        assertThat(fixture.mta).contains("modifyHeader Subject: Annual report");
    }

    @Test
    void headersAreAddedModifiedAndRemovedByPattern() {
        Message message = message();
        fixture.run(message, new HeaderAddActionDesc("X-Tag", "checked"),
            new HeaderReplaceActionDesc("X-Origin", "mail"),
            new HeaderRemoveActionDesc("x-spam-*", SearchPatternType.WILDCARDS));

        assertThat(fixture.mta).contains("addHeader X-Tag: checked", "modifyHeader X-Origin: mail",
            "removeHeader X-Spam-Status", "removeHeader X-Spam-Score");
        assertThat(message.getOneHeader("X-Origin")).map(MimeHeader::getValue).hasValue("mail");
        assertThat(message.getOneHeader("X-Spam-Score")).isEmpty();
    }

    @Test
    void recipientIsAddedAsCcAndRemovedByPattern() {
        Message message = message();
        fixture.run(message, new RecipientAddActionDesc("erin@example.com", ParticipantType.CC),
            RecipientRemoveActionDesc.builder().emailAddress("carol@*").matchUsing(SearchPatternType.WILDCARDS)
                .removeFrom(List.of(ParticipantType.CC)).build());

        assertThat(fixture.mta).contains("addRecipient erin@example.com", "removeRecipient carol@example.com");
        assertThat(message.getOneHeader(Header.CC)).map(MimeHeader::getValue).hasValue("erin@example.com");
    }

    @Test
    void moveAllRecipientsToBccDropsToAndCcButKeepsTheEnvelope() {
        Message message = message();
        fixture.run(message, new MoveAllRecipientsToBccActionDesc());

        assertThat(fixture.mta).contains("removeHeader To", "removeHeader Cc")
            .noneMatch(change -> change.startsWith("removeRecipient"));
        assertThat(message.getRecipients(List.of(ParticipantType.BCC))).hasSize(3);
    }
}
