/*
 * Runs end-to-end checks against one milter started in the background and shared by every test.
 * Each test follows the same cycle. The rule tables are first emptied, then rows are written into
 * the node database. The test then waits just over the settings TTL so the milter reloads them.
 * Finally, messages go through a new handler, and the test asserts on the recorded MTA changes,
 * the replies caught in sent, the milter database and the stats file.
 */
package msh.app.milter;

import static org.assertj.core.api.Assertions.assertThat;

import com.sendmail.jilter.JilterEOMActions;
import com.sendmail.jilter.JilterHandler;
import com.sendmail.jilter.JilterStatus;

import jakarta.mail.internet.MimeMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import msh.app.lib.ServerConfig;
import msh.app.lib.external.ScriptProcessExecutor;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.sendmessage.SendMessageService;
import msh.lib.base.iface.IContext;
import msh.zr.milter.Context;
import msh.zr.milter.Entry;
import msh.zr.milter.MilterHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the milter as its command line does (DEMO licence, databases under a temporary install
 * folder), puts rules into its node database and drives a handler through the calls the MTA
 * makes, recording what it asks the MTA to change.
 */
class MilterHandlerBaseTest {
    /**
     * The condition type and an empty JSON payload as two SQL values; policyRule splits the type
     * off at the first comma.
     */
    private static final String ALL_MESSAGES = "'all-messages','{}'";
    /**
     * Static, so queue ids Q1, Q2, … stay distinct across all tests.
     */
    private static final AtomicInteger QUEUE_IDS = new AtomicInteger();

    /**
     * Static, so one temporary install folder is shared by the whole class and exists before
     * startMilter runs.
     */
    @TempDir
    static Path installDir;
    private static IContext context;
    /**
     * Static, because the sending service is put into the shared context once and appends every
     * reply here.
     */
    private static final List<MimeMessage> sent = new ArrayList<>();

    /**
     * JUnit makes a new instance for each test, and send also clears this list, so it holds only
     * the latest message's changes.
     */
    private final List<String> changes = new ArrayList<>();

    @BeforeAll
    static void startMilter() throws Exception {
        // Set before Entry.main runs, so the milter puts its databases and logs under the
        // temporary folder.
        System.setProperty("installdir", installDir.toString());
        // Port 0 has the OS pick a free port. The short TTL and stats interval keep the waits in
        // the tests near one second.
        Thread milter = new Thread(() -> Entry.main(new String[]{"-milter-port", "0", "-settings-ttl", "1",
            "-stats-update-time", "1"}));
        // Daemon, so the test JVM can exit while Entry.main keeps accepting connections.
        milter.setDaemon(true);
        milter.start();
        context = Context.getInstance();
        // The ScriptProcessExecutor registration is taken as the sign that startup is done;
        // without it this loop never ends.
        while (context.get(ScriptProcessExecutor.class) == null)
            Thread.sleep(50);
        // Replies are collected in sent instead of being delivered, so the autoresponder test can
        // inspect them.
        context.put(SendMessageService.class, new SendMessageService() {
            public void setMessageProcessingTrace(IMessageProcessingTrace trace) { }
            public void setServerConfig(ServerConfig serverConfig) { }
            public void send(MimeMessage message) { sent.add(message); }
        });
    }

    @BeforeEach
    void clearRules() throws Exception {
        // The group row is inserted with OR IGNORE, because no statement deletes it and the rules
        // below reference group g.
        sql("DELETE FROM policy_rules", "DELETE FROM policy_rule_conditions", "DELETE FROM policy_rule_actions",
            "DELETE FROM signature_rules", "DELETE FROM disclaimer_rules", "DELETE FROM autoresponder_rules",
            "DELETE FROM templates", "INSERT OR IGNORE INTO policy_rule_groups VALUES ('g',1,'G',0,1,1)");
        Thread.sleep(1100); // settings-ttl
    }

    @Test
    void policyRuleChangesHeadersRecipientsAndAttachments() throws Exception {
        // Four actions on rule r, run in sort order 0 to 3; each detail row is keyed by its action
        // id and carries a JSON payload.
        policyRule(ALL_MESSAGES, "('a1','r','add-header',0),('a2','r','modify-subject',1),"
            + "('a3','r','add-recipient',2),('a4','r','remove-attachments-by-name',3)",
            "('a1','add-header','{\"name\":\"X-Test\",\"value\":\"added\"}'),"
            + "('a2','modify-subject','{\"mode\":\"USE_THIS\",\"text\":\"Changed\"}'),"
            + "('a3','add-recipient','{\"emailAddress\":\"jtest2@localhost\",\"participantType\":\"CC\"}'),"
            + "('a4','remove-attachments-by-name','{\"filename\":\"*.exe\",\"searchType\":\"WILDCARDS\"}')");
        // A multipart body with boundary b: a plain-text part "hi" and an attachment bad.exe that
        // the *.exe wildcard matches.
        String body = "--b\r\nContent-Type: text/plain\r\n\r\nhi\r\n--b\r\nContent-Type: application/octet-stream;"
            + " name=\"bad.exe\"\r\nContent-Disposition: attachment; filename=\"bad.exe\"\r\n\r\nMZ\r\n--b--\r\n";

        JilterStatus status = send("policy@example.org", "Original", body,
            "MIME-Version", "1.0", "Content-Type", "multipart/mixed; boundary=\"b\"");

        assertThat(status).isSameAs(JilterStatus.SMFIS_ACCEPT);
        // The subject change is chgheader on the first Subject header. The CC recipient appears
        // both as an envelope addrcpt in angle brackets and as a new Cc header.
        assertThat(changes).contains("addheader X-Test: added", "chgheader Subject 1: Changed",
            "addrcpt <jtest2@localhost>", "addheader Cc: jtest2@localhost");
        // The replaced body keeps the text part and drops the attachment.
        assertThat(changes).anyMatch(change -> change.startsWith("replacebody") && change.contains("hi"))
            .noneMatch(change -> change.startsWith("replacebody") && change.contains("bad.exe"));
    }

    @Test
    void blockingRuleAnswersWithItsVerdict() throws Exception {
        // A block-message action of type REJECT must come back as SMFIS_REJECT.
        policyRule(ALL_MESSAGES, "('a','r','block-message',0)", "('a','block-message','{\"type\":\"REJECT\"}')");

        assertThat(send("block@example.org", "Hello", "hi\r\n")).isSameAs(JilterStatus.SMFIS_REJECT);
    }

    @Test
    void signatureAndDisclaimerReplaceTheBody() throws Exception {
        // Two templates, plus a signature rule and a disclaimer rule, each with an all-messages
        // condition. Their detail rows are keyed by the condition ids sc and dc.
        sql("INSERT INTO templates VALUES ('t1','S','WIZARD','<p>SIG</p>','SIG-TEXT','DONT_EMBED',NULL,0)",
            "INSERT INTO templates VALUES ('t2','D','WIZARD','<p>DISC</p>','DISC-TEXT','DONT_EMBED',NULL,1)",
            "INSERT INTO signature_rules VALUES ('s',1,'S','',0,'t1','all-met','any-met',1,NULL,'FIXED','x')",
            "INSERT INTO signature_rule_conditions VALUES ('sc','s','all-messages',0,0)",
            "INSERT INTO disclaimer_rules VALUES ('d',1,'D','',0,'t2','BOTTOM','all-met','any-met',1,NULL,0,0)",
            "INSERT INTO disclaimer_rule_conditions VALUES ('dc','d','all-messages',0,0)",
            "INSERT OR REPLACE INTO policy_rule_condition_details VALUES ('sc'," + ALL_MESSAGES + "),('dc',"
                + ALL_MESSAGES + ")");
        Thread.sleep(1100);

        send("sign@example.org", "Hello", "hi there\r\n");

        // A single new body must carry the original text and both template texts.
        assertThat(changes).anyMatch(change -> change.startsWith("replacebody")
            && change.contains("hi there") && change.contains("SIG-TEXT") && change.contains("DISC-TEXT"));

        // send clears changes, so the next assertion sees only this empty message's changes.
        send("sign@example.org", "Empty", "");

        // an empty body gains no NUL byte (quoted-printable "=00")
        assertThat(changes).anyMatch(change -> change.startsWith("replacebody") && change.contains("SIG-TEXT"))
            .noneMatch(change -> change.contains("=00"));
    }

    @Test
    void autoresponderSendsItsReply() throws Exception {
        // The autoresponder fires on the exact recipient jtest@localhost, to which send always
        // addresses the message.
        sql("INSERT INTO templates VALUES ('t3','R','WIZARD','<p>AWAY</p>','AWAY','DONT_EMBED',NULL,0)",
            "INSERT INTO autoresponder_rules VALUES ('ar',1,'A','',0,'t3','TEXT','USE_ORIGINAL_SUBJECT',NULL,NULL,"
                + "'DO_NOT_ATTACH_ORIGINAL','SENDER_IS_MESSAGE_RECIPIENT',NULL,'SEND_SEVERAL',NULL,'all-met','any-met',"
                + "1,NULL,0,0,0,'DAY',NULL)",
            "INSERT INTO autoresponder_rule_conditions VALUES ('ac','ar','message-recipient',0,0)",
            "INSERT OR REPLACE INTO policy_rule_condition_details VALUES ('ac','message-recipient',"
                + "'{\"matchByType\":\"EMAIL\",\"emailAddress\":\"jtest@localhost\",\"searchPatternType\":\"EXACT\"}')");
        Thread.sleep(1100);
        // Cleared after the reload, so replies from earlier tests do not count.
        sent.clear();

        // The Message-Id header gives the reply something to reference.
        send("reply@example.org", "Hello", "hi\r\n", "Message-Id", "<original@vm>");

        // Exactly one reply must go back to the sender and thread onto the original through
        // In-Reply-To and References.
        assertThat(sent).singleElement().satisfies(reply -> {
            assertThat(reply.getAllRecipients()[0].toString()).isEqualTo("reply@example.org");
            assertThat(reply.getHeader("In-Reply-To")).containsExactly("<original@vm>");
            assertThat(reply.getHeader("References", null)).endsWith("<original@vm>");
        });
    }

    @Test
    void demoLicenceShufflesTheSubject() throws Exception {
        // With ten words, an unchanged order after shuffling is very unlikely.
        String subject = "one two three four five six seven eight nine ten";

        send("demo@example.org", subject, "hi\r\n");

        // Takes the new value of the first Subject header; orElseThrow fails the test if the
        // subject was never changed.
        String shuffled = changes.stream().filter(change -> change.startsWith("chgheader Subject 1: ")).findFirst()
            .orElseThrow().substring("chgheader Subject 1: ".length());
        assertThat(shuffled).isNotEqualTo(subject);
        // The same words must be present, in any order.
        assertThat(shuffled.split(" ")).containsExactlyInAnyOrder(subject.split(" "));
    }

    @Test
    void eachMessageIsLoggedAndCounted() throws Exception {
        send("log@example.org", "Logged", "hi\r\n");

        // Message events go to the milter's own database, separate from the node database that sql
        // writes.
        try (Connection connection = DriverManager.getConnection(
                "jdbc:sqlite:" + installDir.resolve("etc/msh-zr-milter.db"));
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT e.status, t.trace_text FROM message_events e"
                 + " JOIN message_event_trace t ON t.event_id = e.id WHERE e.sender = 'log@example.org'")) {
            assertThat(rows.next()).isTrue();
            assertThat(rows.getString(1)).isEqualTo("ACCEPT");
            assertThat(rows.getString(2)).contains("Done.");
        }
        // Waits past the stats interval so the file is rewritten after this message.
        Thread.sleep(1100);
        // A line reading messages: 0 would mean the message was not counted.
        assertThat(Files.readString(installDir.resolve("var/log/milter.stats"))).doesNotContain("messages: 0");
    }

    @Test
    void messageCountCountsAcrossMessagesAndChangedRulesApplyAfterTtl() throws Exception {
        // The rule adds X-Count once the sender is over one message per hour. The assertions below
        // show that the first message does not fire it and the second does.
        policyRule("'message-count-based-on-sender','{\"compareType\":\"GT\",\"messageCount\":1,"
            + "\"intervalUnit\":\"HOUR\",\"sender\":{\"emailAddress\":\"count@example.org\"}}'",
            "('a','r','add-header',0)", "('a','add-header','{\"name\":\"X-Count\",\"value\":\"over\"}')");

        send("count@example.org", "A", "hi\r\n");
        assertThat(changes).noneMatch(change -> change.startsWith("addheader X-Count"));
        send("count@example.org", "B", "hi\r\n");
        assertThat(changes).contains("addheader X-Count: over");

        // This updates every action detail row, here the only one. After the TTL, the third
        // message must show the new value, proving the rules were reloaded.
        sql("UPDATE policy_rule_action_details SET payload = '{\"name\":\"X-Count\",\"value\":\"changed\"}'");
        Thread.sleep(1100);
        send("count@example.org", "C", "hi\r\n");
        assertThat(changes).contains("addheader X-Count: changed");
    }

    /** One policy rule with one condition (type and payload) and the given action rows. */
    private static void policyRule(String condition, String actions, String actionDetails) throws Exception {
        // One always-on rule r in group g, using all-met for conditions and any-met for
        // exceptions.
        sql("INSERT INTO policy_rules (id, group_id, active, name, sort_order, description, condition_match_mode,"
                + " exception_match_mode, always_on, time_zone, next_if_applied, next_if_not_applied)"
                + " VALUES ('r','g',1,'R',0,'','all-met','any-met',1,NULL,1,1)",
            "INSERT INTO policy_rule_conditions VALUES ('c','r'," + condition.substring(0, condition.indexOf(','))
                + ",0,0)",
            "INSERT OR REPLACE INTO policy_rule_condition_details VALUES ('c'," + condition + ")",
            "INSERT INTO policy_rule_actions VALUES " + actions,
            "INSERT OR REPLACE INTO policy_rule_action_details VALUES " + actionDetails);
        // Waits past the TTL so the milter picks up the new rule.
        Thread.sleep(1100);
    }

    private static void sql(String... statements) throws Exception {
        // Opens a new connection to the node database for each call and runs the statements in the
        // order given.
        try (Connection connection = DriverManager.getConnection(
                "jdbc:sqlite:" + installDir.resolve("etc/msh-zr-node.db"));
             Statement statement = connection.createStatement()) {
            for (String sql : statements)
                statement.executeUpdate(sql);
        }
    }

    /** One message to jtest@localhost, through the calls the MTA makes; extra headers as name, value pairs. */
    private JilterStatus send(String sender, String subject, String body, String... headers) {
        changes.clear();
        // A new handler per message, as for a new MTA connection.
        JilterHandler handler = new MilterHandler(context);
        Properties macros = new Properties();
        handler.connect("localhost", null, macros);
        handler.helo("localhost", macros);
        // The address arrives in angle brackets, as the MTA sends it; the handler strips them.
        handler.envfrom(new String[]{"<" + sender + ">"}, macros);
        handler.envrcpt(new String[]{"<jtest@localhost>"}, macros);
        // The leading space mimics the value as it follows the colon; the handler strips it.
        handler.header("From", " " + sender);
        handler.header("To", " jtest@localhost");
        handler.header("Subject", " " + subject);
        // Extra headers come as name and value pairs; an odd count would overrun the array.
        for (int index = 0; index < headers.length; index += 2)
            handler.header(headers[index], " " + headers[index + 1]);
        handler.eoh();
        handler.body(ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
        // The queue-id macro is set just before eom, where the handler reads it.
        macros.setProperty("i", "Q" + QUEUE_IDS.incrementAndGet());
        JilterStatus status = handler.eom(new RecordingActions(), macros);
        // abort clears the handler's per-message state, as the MTA would after the message.
        handler.abort();
        handler.close();
        return status;
    }

    /** Writes down each change the handler asks for, as text. */
    private class RecordingActions implements JilterEOMActions {
        public void addheader(String name, String value) { changes.add("addheader " + name + ": " + value); }
        public void chgheader(String name, int index, String value) {
            changes.add("chgheader " + name + " " + index + ": " + value);
        }
        public void addrcpt(String recipient) { changes.add("addrcpt " + recipient); }
        public void delrcpt(String recipient) { changes.add("delrcpt " + recipient); }
        /**
         * Decodes a duplicate so the position of the buffer the handler passed stays unchanged.
         */
        public void replacebody(ByteBuffer body) {
            changes.add("replacebody " + StandardCharsets.UTF_8.decode(body.duplicate()));
        }
        public void progress() { }
    }
}
