/*
 * Drives MessageProcessor with a valid DEMO licence, an in-memory threshold store, a directory
 * with one local domain and a process runner bound to the scripts folder. It then reads back, in
 * order, which X-Test-Rule headers were added. Each test builds rules and groups with the helpers
 * below, calls applied, and compares the resulting list of rule names. The parameterized test
 * covers every condition type both as a condition and as an exception. The other tests cover ANY
 * and ALL sets, schedules, next-action handling, and passing a script result to a later action.
 */
package msh.app.lib.processor;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.ComparisonType;
import msh.app.lib.HeaderConditionType;
import msh.app.lib.MailAddress;
import msh.app.lib.MatchByType;
import msh.app.lib.Message;
import msh.app.lib.MessageDirection;
import msh.app.lib.MessageType;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantCollection;
import msh.app.lib.ParticipantType;
import msh.app.lib.Rule;
import msh.app.lib.SearchKeywordsInType;
import msh.app.lib.SizeUnit;
import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.app.lib.action.SystemProcessRunnerService;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.desc.NextActionDesc;
import msh.app.lib.action.desc.RunExecActionDesc;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.external.ExternalScriptSettings;
import msh.app.lib.external.ScriptProcessExecutor;
import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.license.LicenseType;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.protector.ThresholdStorage;
import msh.app.lib.protector.dto.ThresholdEntries;
import msh.app.lib.req.ReqDescCollection;
import msh.app.lib.req.desc.AllMessagesReqDesc;
import msh.app.lib.req.desc.AttachArchiveContentReqDesc;
import msh.app.lib.req.desc.AttachCountReqDesc;
import msh.app.lib.req.desc.AttachEncryptedReqDesc;
import msh.app.lib.req.desc.AttachNameReqDesc;
import msh.app.lib.req.desc.AttachSizeReqDesc;
import msh.app.lib.req.desc.AttachTypeReqDesc;
import msh.app.lib.req.desc.ExternalScriptReqDesc;
import msh.app.lib.req.desc.MessageCountBasedOnRecipientReqDesc;
import msh.app.lib.req.desc.MessageCountBasedOnSenderReqDesc;
import msh.app.lib.req.desc.MessageDirectionReqDesc;
import msh.app.lib.req.desc.MessageHeaderReqDesc;
import msh.app.lib.req.desc.MessageKeywordSearchingReqDesc;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.MessageRecipientsCountReqDesc;
import msh.app.lib.req.desc.MessageSenderReqDesc;
import msh.app.lib.req.desc.MessageSizeReqDesc;
import msh.app.lib.req.desc.MessageTypeReqDesc;
import msh.app.lib.req.desc.SchedulerReqDesc;
import msh.app.lib.req.desc.TimeRangeReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.ContextAdapter;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.IntervalUnitType;
import msh.lib.base.SearchPatternType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Policy rules run through {@link MessageProcessor} as the milter joins it, on a message from
 * alice@outside.org to bob@local.test, Cc carol@local.test, with one PDF attachment that is a ZIP
 * archive by its content, holding a ZIP with a password protected EXE. Each rule that applies
 * adds an X-Test-Rule header with its name. External scripts run from the scripts folder.
 */
class RuleConditionsTest {

    private static final String RULE_HEADER = "X-Test-Rule";

    /**
     * A wildcard that matches the sender's whole domain, shared by the sender row and the
     * count-by-sender rows.
     */
    private static final MessageSenderReqDesc OUTSIDE_SENDER = new MessageSenderReqDesc(MatchByType.EMAIL,
            "*@outside.org", SearchPatternType.WILDCARDS, null, null, null, false);

    /**
     * The To recipient in any recipient role, reused by the count-by-recipient rows.
     */
    private static final MessageRecipientReqDesc BOB = new MessageRecipientReqDesc(MatchByType.EMAIL,
            "bob@local.test", SearchPatternType.EXACT, null, null, null,
            List.of(ParticipantType.TO, ParticipantType.CC, ParticipantType.BCC), AnyOrAllType.ANY, false);

    @TempDir
    static Path folder;

    @BeforeAll
    static void scripts() throws Exception {
        // outside.sh sits one level above the scripts folder and has the same body as check.sh, so
        // the external-script row differs only in where the script lives.
        ProcessorFixture.script(folder.resolve("scripts"), "check.sh", "echo VIP");
        ProcessorFixture.script(folder, "outside.sh", "echo VIP");
        ProcessorFixture.script(folder.resolve("scripts"), "record.sh", ProcessorFixture.RECORD);
    }

    /**
     * Each row names a condition type, then gives a description the test message satisfies and one
     * it does not, or null when there is no opposite. The recipient row fails because the expected
     * address is in To, not Cc. With one To and one Cc address in the headers, TO plus CC equals
     * 2, while TO alone is not above 1. The header name x-mailer is expected to match X-Mailer
     * regardless of case, and the message has no X-Spam-Flag header.
     */
    static Stream<Arguments> conditions() {
        // The 3000 zero bytes keep the message and its single attachment above 1 KB but far below
        // 1 MB. PAY*invoice is expected to match the lower-case "pay the invoice" in the body, and
        // "*.PDF" in the semicolon list to match report.pdf. Each applied call starts an empty
        // store, so the sender and recipient counts seen are one: GE 1 and EQ 1 hold, while GT 1
        // does not. ../outside.sh leaves the scripts folder and is expected not to match, although
        // it prints the same as check.sh.
        return Stream.of(
                Arguments.of("all messages", new AllMessagesReqDesc(), null),
                Arguments.of("sender", OUTSIDE_SENDER, new MessageSenderReqDesc(MatchByType.EMAIL,
                        "bob@local.test", SearchPatternType.EXACT, null, null, null, false)),
                Arguments.of("recipient", BOB, new MessageRecipientReqDesc(MatchByType.EMAIL, "bob@local.test",
                        SearchPatternType.EXACT, null, null, null, List.of(ParticipantType.CC), AnyOrAllType.ANY, false)),
                Arguments.of("type", new MessageTypeReqDesc(MessageType.NEW), new MessageTypeReqDesc(MessageType.REPLY)),
                Arguments.of("direction", new MessageDirectionReqDesc(MessageDirection.INCOMING),
                        new MessageDirectionReqDesc(MessageDirection.OUTGOING)),
                Arguments.of("recipients count",
                        new MessageRecipientsCountReqDesc(List.of(ParticipantType.TO, ParticipantType.CC), ComparisonType.EQ, 2),
                        new MessageRecipientsCountReqDesc(List.of(ParticipantType.TO), ComparisonType.GT, 1)),
                Arguments.of("header",
                        new MessageHeaderReqDesc(HeaderConditionType.withValue, SearchPatternType.WILDCARDS, "x-mailer", "TestMailer*"),
                        new MessageHeaderReqDesc(HeaderConditionType.present, SearchPatternType.EXACT, "X-Spam-Flag", "")),
                Arguments.of("size", new MessageSizeReqDesc(1, SizeUnit.KB, ComparisonType.GT),
                        new MessageSizeReqDesc(1, SizeUnit.MB, ComparisonType.GT)),
                Arguments.of("keywords",
                        new MessageKeywordSearchingReqDesc(SearchPatternType.WILDCARDS, "PAY*invoice", SearchKeywordsInType.BODY),
                        new MessageKeywordSearchingReqDesc(SearchPatternType.EXACT, "lottery", SearchKeywordsInType.SUBJECT_BODY)),
                Arguments.of("count by sender",
                        new MessageCountBasedOnSenderReqDesc(ComparisonType.GE, 1, IntervalUnitType.HOUR, OUTSIDE_SENDER),
                        new MessageCountBasedOnSenderReqDesc(ComparisonType.GT, 1, IntervalUnitType.HOUR, OUTSIDE_SENDER)),
                Arguments.of("count by recipient",
                        new MessageCountBasedOnRecipientReqDesc(ComparisonType.EQ, 1, IntervalUnitType.DAY, BOB),
                        new MessageCountBasedOnRecipientReqDesc(ComparisonType.GT, 1, IntervalUnitType.DAY, BOB)),
                Arguments.of("attachment name", new AttachNameReqDesc("*.exe; *.PDF", SearchPatternType.WILDCARDS),
                        new AttachNameReqDesc("*.exe", SearchPatternType.WILDCARDS)),
                Arguments.of("attachment type", new AttachTypeReqDesc("application/pdf", SearchPatternType.EXACT),
                        new AttachTypeReqDesc("image/*", SearchPatternType.WILDCARDS)),
                Arguments.of("attachment size", new AttachSizeReqDesc(AnyOrAllType.ALL, 1, SizeUnit.KB, ComparisonType.GT),
                        new AttachSizeReqDesc(AnyOrAllType.ANY, 1, SizeUnit.MB, ComparisonType.GT)),
                Arguments.of("attachments count", new AttachCountReqDesc(1, ComparisonType.EQ),
                        new AttachCountReqDesc(1, ComparisonType.GT)),
                Arguments.of("archive content", new AttachArchiveContentReqDesc(), new AttachArchiveContentReqDesc(
                        List.of("*.exe"), SearchPatternType.WILDCARDS, AnyOrAllType.ANY, false, false, false, 1, SizeUnit.MB)),
                Arguments.of("attachment encrypted", new AttachEncryptedReqDesc(),
                        new AttachEncryptedReqDesc(false, false, 1, SizeUnit.MB)),
                Arguments.of("external script", script("check.sh"),
                        script("../outside.sh")));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("conditions")
    void conditionMatchesOrNotAsConditionAndAsException(String type, IReqDesc matching, IReqDesc notMatching) {
        // Four rules cover both outcomes in both roles. A met condition applies and a met
        // exception blocks. An unmet condition does not apply, and an unmet exception lets through
        // a rule whose condition is AllMessages.
        List<Rule> rules = new ArrayList<>(List.of(
                rule("condition met", all(matching), null),
                rule("exception met", all(new AllMessagesReqDesc()), all(matching))));
        if (notMatching != null) {
            rules.add(rule("condition not met", all(notMatching), null));
            rules.add(rule("exception not met", all(new AllMessagesReqDesc()), all(notMatching)));
        }

        // The expected names follow the order the rules were added, because applied reads the
        // headers in order.
        assertThat(applied(group("g", null, rules.toArray(Rule[]::new))))
                .containsExactlyElementsOf(notMatching == null ? List.of("condition met")
                        : List.of("condition met", "exception not met"));
    }

    @Test
    void anyNeedsOneConditionAndAllEveryCondition() {
        // The message has one attachment, so a count equal to 0 is never met for it, while
        // AllMessages is.
        IReqDesc met = new AllMessagesReqDesc();
        IReqDesc notMet = new AttachCountReqDesc(0, ComparisonType.EQ);

        // "any" applies through its met member, while "all" fails on notMet. As exceptions, the
        // ANY set blocks its rule and the ALL set does not, leaving "any" and "all exception".
        assertThat(applied(group("g", null,
                rule("any", collection(AnyOrAllType.ANY, notMet, met), null),
                rule("all", all(notMet, met), null),
                rule("any exception", all(met), collection(AnyOrAllType.ANY, notMet, met)),
                rule("all exception", all(met), all(notMet, met)))))
                .containsExactly("any", "all exception");
    }

    @Test
    void ruleAppliesOnlyInsideItsScheduleInItsTimeZone() {
        // A zone far ahead of UTC, so its date can differ from the system date. Every date below,
        // apart from the span rule, is taken in that zone.
        String zone = "Pacific/Kiritimati";
        LocalDate today = LocalDate.now(ZoneId.of(zone));
        Rule past = rule("past", all(new AllMessagesReqDesc()), null);
        // This entry ended yesterday, so the rule is out of range today.
        past.setScheduler(schedule(zone, TimeRangeReqDesc.builder().timeRangeEnabled(true)
                .dateFrom(today.minusDays(10)).dateTo(today.minusDays(1)).allDay(true).pattern(TimeRangePattern.NO)));
        Rule daily = rule("daily", all(new AllMessagesReqDesc()), null);
        // Only today, for the whole day, on every weekday, so the rule is in range.
        daily.setScheduler(schedule(zone, TimeRangeReqDesc.builder().timeRangeEnabled(true)
                .dateFrom(today).dateTo(today).timeFrom(LocalTime.MIN).timeTo(LocalTime.MAX)
                .pattern(TimeRangePattern.DAILY).weekDays(EnumSet.allOf(WeekDays.class))));
        Rule otherDays = rule("other days", all(new AllMessagesReqDesc()), null);
        // The dates cover today, but the weekdays exclude today's. WeekDays.valueOf only works if
        // its constants are named like DayOfWeek, MONDAY to SUNDAY.
        otherDays.setScheduler(schedule(zone, TimeRangeReqDesc.builder().timeRangeEnabled(true)
                .dateFrom(today.minusDays(7)).dateTo(today.plusDays(7)).allDay(true).pattern(TimeRangePattern.DAILY)
                .weekDays(EnumSet.complementOf(EnumSet.of(WeekDays.valueOf(today.getDayOfWeek().name()))))));
        Rule span = rule("span", all(new AllMessagesReqDesc()), null);
        // A single span in UTC with no repeat pattern, running from noon yesterday to noon
        // tomorrow, so the current moment falls inside it at any hour.
        span.setScheduler(schedule("UTC", TimeRangeReqDesc.builder().timeRangeEnabled(true)
                .dateFrom(LocalDate.now(ZoneId.of("UTC")).minusDays(1)).timeFrom(LocalTime.NOON)
                .dateTo(LocalDate.now(ZoneId.of("UTC")).plusDays(1)).timeTo(LocalTime.NOON).pattern(TimeRangePattern.NO)));

        assertThat(applied(group("g", null, past, daily, otherDays, span))).containsExactly("daily", "span");
    }

    @Test
    void nextActionStopsOrGoesOn() {
        // The assertions expect NextActionDesc(false, true) to stop after the rule applies, and
        // (true, false) to stop after it does not apply.
        Rule stopsWhenApplied = rule("stops when applied", all(new AllMessagesReqDesc()), null);
        stopsWhenApplied.setNextAction(new NextActionDesc(false, true));
        Rule stopsWhenNotApplied = rule("stops when not applied", all(new AttachCountReqDesc(0, ComparisonType.EQ)), null);
        stopsWhenNotApplied.setNextAction(new NextActionDesc(true, false));

        // Stopping after an applied rule skips the rest of its group and every later group.
        assertThat(applied(group("g", null, rule("first", all(new AllMessagesReqDesc()), null),
                stopsWhenApplied, rule("after stop", all(new AllMessagesReqDesc()), null)),
                group("next group", null, rule("in next group", all(new AllMessagesReqDesc()), null))))
                .containsExactly("first", "stops when applied");
        // The unmet rule stops processing, so even the following rule that matches every message
        // adds nothing.
        assertThat(applied(group("g", null, stopsWhenNotApplied, rule("after", all(new AllMessagesReqDesc()), null))))
                .isEmpty();
        // On a group, (false, true) is expected to stop here because a rule inside the group
        // applied.
        assertThat(applied(group("stops", new NextActionDesc(false, true), rule("a", all(new AllMessagesReqDesc()), null)),
                group("skipped", null, rule("b", all(new AllMessagesReqDesc()), null))))
                .containsExactly("a");
        // The same setting lets processing reach the next group when none of the group's rules
        // applied.
        assertThat(applied(group("goes on", new NextActionDesc(false, true),
                        rule("not applied", all(new AttachCountReqDesc(0, ComparisonType.EQ)), null)),
                group("reached", null, rule("c", all(new AllMessagesReqDesc()), null))))
                .containsExactly("c");
    }

    @Test
    void scriptResultIsPassedOnAsAVariable() {
        ExternalScriptReqDesc check = script("check.sh");
        // The result name is written with a space and in lower case, while the action refers to
        // both check and CHECK. The name is therefore expected to match regardless of spaces and
        // case.
        check.setResultName("{script_output: check}");
        Rule rule = rule("run", all(check), null);
        // record.sh receives 0 as the sleep time and result.txt as the output file. It then echoes
        // VIP from check.sh, the exit code 0, and an unknown variable expected to become empty
        // inside the brackets, giving "VIP 0 []".
        rule.getActions().add(new RunExecActionDesc("record.sh",
                "0 result.txt {script_output:check} {script_exit_code:CHECK} [{script_output:other}]", false));

        applied(group("g", null, rule));
        // The relative file name lands in the scripts folder, because the script is expected to
        // run there.
        assertThat(folder.resolve("scripts/result.txt")).hasContent("VIP 0 []");
    }

    private static ExternalScriptReqDesc script(String path) {
        ExternalScriptReqDesc desc = new ExternalScriptReqDesc();
        desc.setScriptPath(path);
        return desc;
    }

    private static Rule rule(String name, ReqDescCollection conditions, ReqDescCollection exceptions) {
        Rule rule = new Rule(name);
        // Setting the id from the name gives every rule a distinct id, which keeps threshold
        // counts apart.
        rule.setId(name);
        rule.setConditions(conditions);
        rule.setExceptions(exceptions);
        // Each rule marks itself with a header holding its name, and that header is what applied
        // reads back.
        rule.getActions().add(new HeaderAddActionDesc(RULE_HEADER, name));
        return rule;
    }

    private static PolicyRulesGroup group(String name, NextActionDesc next, Rule... rules) {
        PolicyRulesGroup group = new PolicyRulesGroup(name);
        if (next != null) {
            group.setNextAction(next);
        }
        group.getActions().addAll(Arrays.asList(rules));
        return group;
    }

    private static SchedulerReqDesc schedule(String zone, TimeRangeReqDesc.TimeRangeReqDescBuilder entry) {
        return SchedulerReqDesc.builder().alwaysOn(false).timeZone(zone).customEntries(List.of(entry.build())).build();
    }

    private static ReqDescCollection all(IReqDesc... descs) {
        return collection(AnyOrAllType.ALL, descs);
    }

    private static ReqDescCollection collection(AnyOrAllType mode, IReqDesc... descs) {
        ReqDescCollection collection = new ReqDescCollection(mode);
        collection.addAll(Arrays.asList(descs));
        return collection;
    }

    /**
     * Runs the message through the groups and gives the names of the rules that applied.
     */
    private static List<String> applied(PolicyRulesGroup... groups) {
        // Each call builds its own settings, processor and in-memory threshold store, so no counts
        // or rules carry over between calls or tests.
        PolicyRulesGroup root = new PolicyRulesGroup("root");
        root.getActions().addAll(Arrays.asList(groups));
        PostfixMilterSettings settings = new PostfixMilterSettings();
        settings.setPolicyRules(root);

        EnvContextAdapter env = new EnvContextAdapter();
        ContextAdapter protectorContext = new ContextAdapter();
        protectorContext.put(msh.lib.base.iface.IEnvContext.class, env);
        Message message = message();
        // A valid DEMO licence also shuffles the subject words. The assertions read only
        // X-Test-Rule headers, so the shuffle does not affect them.
        MessageProcessor processor = new MessageProcessor(env, ProcessorFixture.license(LicenseType.DEMO, true), settings, messageLogger(),
                new ThresholdProtector(protectorContext, memoryStorage()), null, directory(), null,
                new SystemProcessRunnerService(new ScriptProcessExecutor(ExternalScriptSettings.of(folder.resolve("scripts").toString(), 2))),
                null, null,
                prepared -> { }, persisted -> { }) {
        };

        processor.proceed(message);
        // Header names are compared without regard to case, and values are taken in header order,
        // so the list follows the order in which rules applied.
        return message.getHeaderCollection().stream()
                .filter(header -> header.getName().equalsIgnoreCase(RULE_HEADER))
                .map(MimeHeader::getValue)
                .toList();
    }

    private static Message message() {
        MimeHeaderCollection headers = new MimeHeaderCollection();
        headers.add(new MimeHeader("X-Mailer", "TestMailer 1.0"));
        AttachmentCollection attachments = new AttachmentCollection();
        // report.pdf is declared as a PDF but holds a ZIP. That ZIP contains notes.txt of 3000
        // zero bytes and inner.zip, and inner.zip holds tool.exe with its encryption flag set.
        attachments.add(Attachment.of("report.pdf", zip("notes.txt", new byte[3000], "inner.zip",
                encrypted(zip("tool.exe", new byte[] {'M', 'Z'}))), "application/pdf"));
        MimeMessage mime = MimeMessageHelper.builder().from("Alice <alice@outside.org>").to("bob@local.test")
                .cc("carol@local.test").subject("Quarterly invoice").text("Please pay the invoice.")
                .headers(headers).attachments(attachments).build();

        ParticipantCollection envelope = new ParticipantCollection();
        // The envelope types both recipients as TO. The Cc role exists only in the headers.
        envelope.add(new Participant(ParticipantType.FROM, MailAddress.from("alice@outside.org")));
        envelope.add(new Participant(ParticipantType.TO, MailAddress.from("bob@local.test")));
        envelope.add(new Participant(ParticipantType.TO, MailAddress.from("carol@local.test")));
        return new Message("Q1", mime, envelope);
    }

    /**
     * A ZIP of the named files, stored uncompressed.
     */
    private static byte[] zip(Object... namesAndContents) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Level 0 applies no compression, so the archive is at least as large as its 3000-byte
            // entry.
            zip.setLevel(0);
            // Names sit at even indices, each followed by its content. An odd count fails at i + 1
            // with ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                zip.write((byte[]) namesAndContents[i + 1]);
            }
        } catch (java.io.IOException ex) {
            // The exception is rethrown unchecked so that zip can be called inside expressions in
            // message().
            throw new java.io.UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    /**
     * Sets the encryption flag of every entry, in the local and the central headers.
     */
    private static byte[] encrypted(byte[] zip) {
        // Scans every offset for ZIP signatures. PK 3 4 opens a local header whose flag field is
        // at offset 6, and PK 1 2 opens a central header whose flag is at offset 8. Bit 0 of that
        // field marks the entry as encrypted. The bound i + 8 < length keeps the furthest byte
        // read inside the array. The array is changed in place and then returned.
        for (int i = 0; i + 8 < zip.length; i++) {
            if (zip[i] == 'P' && zip[i + 1] == 'K' && (zip[i + 2] == 3 && zip[i + 3] == 4 || zip[i + 2] == 1 && zip[i + 3] == 2)) {
                zip[i + (zip[i + 2] == 3 ? 6 : 8)] |= 1;
            }
        }
        return zip;
    }

    private static ThresholdStorage memoryStorage() {
        return new ThresholdStorage() {
            // The entries are replaced as a whole on save, and load returns the same object, so
            // the protector sees exactly what it last stored.
            private ThresholdEntries entries = new ThresholdEntries();

            @Override
            public void save(ThresholdEntries thresholdEntries) {
                entries = thresholdEntries;
            }

            @Override
            public ThresholdEntries load() {
                return entries;
            }
        };
    }

    private static DirectoryServiceCacheQueryService directory() {
        return new DirectoryServiceCacheQueryService() {
            @Override
            public UsersAttributesList getUsersAttributesList() {
                // There are no users or groups, so the domain list is the directory's only
                // content.
                return new UsersAttributesList();
            }

            @Override
            public int countUsers() {
                return 0;
            }

            @Override
            public GroupAttributesList getGroupAttributesList() {
                return new GroupAttributesList();
            }

            @Override
            public DomainAttributesList getDomainAttributesList() {
                // The single local domain is spelled with capitals, unlike the recipients'
                // addresses. The direction row expects the message to count as incoming.
                return new DomainAttributesList(List.of(new DomainAttributes("d1", "Local.Test")));
            }
        };
    }

    private static IMessageLogger messageLogger() {
        // Ignores configuration and every flush, so applied writes no logs.
        return new IMessageLogger() {
            @Override
            public void configure(msh.app.lib.DiagnosticLogsConfig diagnosticLogsConfig) {
            }

            @Override
            public void flush(msh.lib.base.iface.IContext context, msh.app.lib.MilterHandlerStatus status,
                    msh.app.lib.log.MessageLogDto dto, msh.app.lib.log.iface.IMessageProcessingTrace trace, Message message) {
            }
        };
    }
}
