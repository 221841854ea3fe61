/*
 * Checks the gate in front of the policy rules, using ProcessorFixture to run one rule that adds
 * an X-Tag header and then reading the MTA changes it records. A valid DEMO licence is expected to
 * run the rule and reorder the subject words. A missing or invalid licence is expected to accept
 * the message without running the rule. A message that carries the auto-reply header is expected
 * to come back with no message and no rule change.
 */
package msh.app.lib.processor;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.stream.Stream;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.iface.MilterHandlerStatusType;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Which messages the rules run on: only with a valid licence, DEMO shuffling the subject, and
 * never on a message the product generated itself.
 */
class ProcessingGateTest {

    /**
     * Twelve distinct words, so a reordering rarely gives back the same text, and the split words
     * can be compared as an exact multiset.
     */
    private static final String SUBJECT = "one two three four five six seven eight nine ten eleven twelve";

    private final ProcessorFixture fixture = new ProcessorFixture();

    private Message message(MimeHeaderCollection headers) {
        return fixture.message(ProcessorFixture.mime(SUBJECT, headers, new AttachmentCollection()));
    }

    @Test
    void demoLicenceRunsTheRulesAndShufflesTheSubjectWords() {
        Message message = message(new MimeHeaderCollection());
        fixture.run(message, ProcessorFixture.license(LicenseType.DEMO, true), new HeaderAddActionDesc("X-Tag", "on"));

        assertThat(fixture.mta).contains("addHeader X-Tag: on");
        assertThat(message.getSubject()).isNotEqualTo(SUBJECT);
        assertThat(message.getSubject().split(" ")).containsExactlyInAnyOrder(SUBJECT.split(" "));
    }

    /**
     * Both cases must end the same way: no licence object at all, and a FULL licence whose
     * validity check reports false.
     */
    static Stream<ILicense> unusableLicences() {
        return Stream.of(null, ProcessorFixture.license(LicenseType.FULL, false));
    }

    @ParameterizedTest
    @MethodSource("unusableLicences")
    void withoutAValidLicenceTheMessagePassesUnprocessed(ILicense license) {
        var response = fixture.run(message(new MimeHeaderCollection()), license, new HeaderAddActionDesc("X-Tag", "on"));

        assertThat(response.milterHandlerStatus().getType()).isEqualTo(MilterHandlerStatusType.ACCEPT);
        assertThat(fixture.mta).noneMatch(change -> change.contains("X-Tag"));
    }

    @Test
    void ownGeneratedMessageIsNotProcessedAgain() {
        MimeHeaderCollection headers = new MimeHeaderCollection();
        headers.add(MimeHeader.AUTO_REPLY_MESSAGE);
        var response = fixture.run(message(headers), new HeaderAddActionDesc("X-Tag", "on"));

        // The null message in the response is what shows that processing stopped before the rules
        // ran.
        assertThat(response.message()).isNull();
        assertThat(fixture.mta).noneMatch(change -> change.contains("X-Tag"));
    }
}
