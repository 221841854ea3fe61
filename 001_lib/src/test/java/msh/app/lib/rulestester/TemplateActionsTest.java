/*
 * Runs each kind of template rule through a RulesTesterService and checks the processed message,
 * what was sent, the trace and the message log. Every run builds a new service from the same
 * settings, context and threshold protector, so rules and templates set earlier in a test apply to
 * each later run in it. Outgoing messages from autoreply, forward and new-message actions land in
 * the sent list. Test messages always go from ann to bob, with subject Quarterly and one
 * attachment. The single directory user supplies the names and photo that the templates fill in.
 */
package msh.app.lib.rulestester;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.DisclaimerPositionType;
import msh.app.lib.EncodingConvertType;
import msh.app.lib.MatchByType;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.ParticipantType;
import msh.app.lib.Rule;
import msh.app.lib.TemplatePosition;
import msh.app.lib.TemplatePositionType;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.external.ScriptSimulation;
import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.lib.log.MessageLogDto;
import msh.app.lib.log.MessageLogger;
import msh.app.lib.protector.MessageCountProtectionReqDesc;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.req.ReqDescCollection;
import msh.app.lib.req.desc.DisclaimerNoDuplicatesDesc;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.req.desc.TemplateReqDesc;
import msh.app.lib.settings.PostfixMilterSettings;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.disclaimerrules.DisclaimerRule;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.app.lib.settings.signaturerules.SignatureRule;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.Template.TemplateBody;
import msh.app.lib.templates.Template.TemplateEmbedImagesType;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.ContextAdapter;
import msh.lib.base.EnvContextAdapter;
import msh.lib.base.IntervalUnitType;
import msh.lib.base.SearchPatternType;
import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signature, disclaimer, autoreply, forward and new-message rules with their templates, run
 * through the rules tester as the web admin joins it.
 */
class TemplateActionsTest {

	/**
	 * Photo value of the only directory user. The signature template's {photo:20} turns it into an
	 * inline part, which is why the signature test expects a cid: reference and no data:image URI.
	 */
	private static final String PHOTO = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	private final PostfixMilterSettings settings = new PostfixMilterSettings();

	/**
	 * Collects every message handed to the send service. It is an instance field and JUnit makes a
	 * new instance per test method, so counts asserted on it cover one test only.
	 */
	private final List<TestMessage> sent = new ArrayList<>();

	private final ContextAdapter context = new ContextAdapter();

	/**
	 * Built once in the constructor and passed to every run, so the autoreply count from the first
	 * run is still there for the second run in the same test.
	 */
	private ThresholdProtector thresholdProtector;

	TemplateActionsTest() {
		context.put(IEnvContext.class, new EnvContextAdapter());
		thresholdProtector = new ThresholdProtector(context, new TestThresholdStorage());
		// {misc:random:7-7} has a range of one value, so the expected signature can name 7. For
		// the standard message, the attachment count and the each loop give '1 file(s):
		// report.pdf'. {script_output:missing} comes out empty under the script simulation used by
		// run.
		template("sig", "Regards, {firstName} {lastName} ({message:subject}, {misc:random:7-7})",
				"<p>{#if photo}{photo:20}{/if}<b>{firstName}</b> &amp; {message:headers:count}</p>");
		template("disc", "DISCLAIMER for {message:attachments:count} file(s):{#each message:attachments} {fileName}{/each}",
				"<i>DISCLAIMER</i>");
		template("reply", "Away, {script_output:missing}. Re: {message:subject}", "<p>Away</p>");
	}

	@Test
	void signatureGoesAboveTheReplySeparatorAndOnTheMarker() throws Exception {
		// First pass with the default TemplatePosition: the text signature must fall between the
		// new text and the '-----Original Message-----' line. The HTML [SIG] marker is ignored
		// because nothing asks for it.
		settings.setSignatureRules(rules(new SignatureRules(), signature(new TemplatePosition())));
		TestMessage result = run(message("Hello\n-----Original Message-----\nold text", "<p>Hi [SIG] there</p>"));

		// The text part keeps the first name raw as 'Ann <A>', while the HTML part below must
		// escape it.
		assertThat(result.text()).containsSubsequence("Hello", "Regards, Ann <A> Lee (Quarterly, 7)", "-----Original Message-----", "old text");
		// HTML escaping of user attributes, the photo turned into an inline part, no marker: bottom
		assertThat(result.html()).contains("<b>Ann &lt;A&gt;</b>").contains("src=\"cid:").doesNotContain("data:image");
		// After processing, the MIME carries the photo as its own part with a Content-ID, named
		// mshimage001.png.
		assertThat(new String(result.mimeAfter())).contains("Content-ID: <").contains("mshimage001.png");

		// Second pass: a FIXED position at '[SIG]' puts the HTML signature where the marker was,
		// so '<p>Hi ' is followed directly by the signature's own <p>.
		settings.setSignatureRules(rules(new SignatureRules(), signature(new TemplatePosition(TemplatePositionType.FIXED, "[SIG]"))));
		assertThat(run(message("Hello", "<p>Hi [SIG] there</p>")).html()).contains("<p>Hi <p>").doesNotContain("[SIG]");
	}

	@Test
	void disclaimerAtTopOrBottomOnceOnly() throws Exception {
		DisclaimerRule bottom = disclaimer(DisclaimerPositionType.BOTTOM);
		settings.setDisclaimerRules(rules(new DisclaimerRules(), bottom));
		// Bottom placement: in text the disclaimer follows the body, and in HTML it follows the
		// paragraph inside body.
		TestMessage first = run(message("Body text", "<html><body><p>Body</p></body></html>"));

		assertThat(first.text()).containsSubsequence("Body text", "DISCLAIMER for 1 file(s): report.pdf");
		assertThat(first.html()).containsSubsequence("<p>Body</p>", "<i>DISCLAIMER</i>");

		// Running the output through again must not add a second disclaimer, because the rule
		// turns on DisclaimerNoDuplicatesDesc. The text must come back unchanged.
		TestMessage again = run(message(first.text(), first.html()));
		assertThat(again.text()).isEqualTo(first.text());

		settings.setDisclaimerRules(rules(new DisclaimerRules(), disclaimer(DisclaimerPositionType.TOP)));
		// TOP placement on a text-only message: the disclaimer opens the text.
		assertThat(run(message("Body text", null)).text()).startsWith("DISCLAIMER");

		// two of its nine words in the body are no copy of the disclaimer
		template("disc", "Confidential: this message is for the named recipients only.", "");
		settings.setDisclaimerRules(rules(new DisclaimerRules(), bottom));
		// Sharing words such as 'Confidential:' and 'message' with the disclaimer must not make
		// the body count as already carrying it, so the disclaimer text still has to appear.
		assertThat(run(message("Confidential: please read the attached plan before Monday; the message explains the rest.",
				null)).text()).contains("for the named recipients only.");
	}

	@Test
	void autoreplyIsSentOncePerIntervalForTheSameSender() throws Exception {
		AutoreplyMessageActionDesc autoreply = new AutoreplyMessageActionDesc();
		autoreply.setTemplateId("reply");
		autoreply.setFormat(msh.app.lib.templates.ContentFormatType.TEXT);
		// Message-count protection with a DAY interval; it is what makes the second run below send
		// nothing, as the single-element check on sent expects.
		autoreply.setProtection(new MessageCountProtectionReqDesc(true, 1, 1, IntervalUnitType.DAY));
		AutoresponderRule rule = new AutoresponderRule("away");
		rule.setId("away-1");
		rule.setAutoreplyMessageAction(autoreply);
		ReqDescCollection conditions = new ReqDescCollection();
		conditions.add(new MessageRecipientReqDesc(MatchByType.EMAIL, "bob@example.com", SearchPatternType.EXACT,
				null, null, null, List.of(ParticipantType.TO), AnyOrAllType.ANY, false));
		rule.setConditions(conditions);
		settings.setAutoresponderRules(rules(new AutoresponderRules(), rule));

		TestMessage result = run(message("Question", null));
		// Second identical message; only its effect on sent matters, and it must add no reply.
		run(message("Question", null));

		assertThat(sent).singleElement().satisfies(reply -> {
			assertThat(reply.from()).isEqualTo("bob@example.com");
			assertThat(reply.to()).isEqualTo("ann@example.com");
			// The empty script_output variable leaves 'Away, .', and the TEXT format yields the
			// text template alone.
			assertThat(reply.text()).isEqualTo("Away, . Re: Quarterly");
			assertThat(reply.headerCollection().getHeader("X-MSH-TYPE").getValue()).isEqualTo("autoreply");
		});
		// The first run's trace must record the subject substitution and the passed protection
		// check.
		assertThat(result.finalTrace()).contains("Replaced variable 'message:subject' with 'Quarterly'")
				.contains("Loop protection not exceeded");
	}

	@Test
	void forwardAndNewMessageAreSentWithTheirTemplates() throws Exception {
		NewMessageActionDesc newMessage = new NewMessageActionDesc();
		newMessage.setFrom("robot@example.com");
		newMessage.setTo("audit@example.com");
		newMessage.setSubject("Copy of {message:subject}");
		newMessage.setTemplateId("disc");
		Rule rule = new Rule("notify");
		ActionDescCollection actions = new ActionDescCollection();
		// Forward built on the 'sig' template, new message on 'disc'. The rule sets no conditions,
		// and both actions are expected to send once for the one message.
		actions.add(new ForwardMessageActionDesc("robot@example.com", "boss@example.com", "Fw: {message:subject}", "sig"));
		actions.add(newMessage);
		rule.setActions(actions);
		settings.setPolicyRules(rules(new PolicyRulesGroup("root"), rule));

		run(message("Forward me", null));

		assertThat(sent).extracting(TestMessage::to, TestMessage::subject).containsExactlyInAnyOrder(
				org.assertj.core.groups.Tuple.tuple("boss@example.com", "Fw: Quarterly"),
				org.assertj.core.groups.Tuple.tuple("audit@example.com", "Copy of Quarterly"));
		// The new message's template reads the attachments of the processed message, hence '1
		// file(s): report.pdf'.
		assertThat(sent).filteredOn(message -> message.to().equals("audit@example.com")).singleElement()
				.satisfies(message -> assertThat(message.text()).contains("DISCLAIMER for 1 file(s): report.pdf"));
	}

	@Test
	void messageLogEntryIsWrittenAndTheTesterKeepsNoFile(@TempDir Path logs) throws Exception {
		settings.setDisclaimerRules(rules(new DisclaimerRules(), disclaimer(DisclaimerPositionType.BOTTOM)));
		// Built here instead of through run(TestMessage), so that the same Message, with the MSH
		// id and processing trace filled during the run, can be handed to the logger.
		msh.app.lib.Message message = MessageFromTestMessageFactory.build(message("Body", null));
		run(message);
		// The rotator passed here does nothing, so flush leaves the written file in place for the
		// read below.
		MessageLogger logger = new MessageLogger(new RulesTesterMessageLogCreator(), (dir, hours) -> { }, logs);
		logger.flush(context, new MilterHandlerStatus(msh.app.lib.iface.MilterHandlerStatusType.ACCEPT),
				new MessageLogDto(message.getMshId(), "Q1", "ann@example.com", "bob@example.com", "Quarterly", null),
				message.getProcessingTrace(), message);

		// The log file name carries the current date.
		Path log = logs.resolve("messages-%s.log".formatted(LocalDate.now()));
		assertThat(Files.readString(log)).contains("Status: ACCEPT", "Queue-ID: Q1", "[info] Bottom disclaimer.");

		// The tester's own rotator must delete even the file just written.
		new RulesTesterDeleteFilesRotator().rotate(logs, 24);
		assertThat(log).doesNotExist();
	}

	private TestMessage run(TestMessage message) {
		// Converts the test message into the library Message each run processes.
		return run(MessageFromTestMessageFactory.build(message));
	}

	private TestMessage run(msh.app.lib.Message message) {
		// A fresh service per call. The directory lookup knows only user(), and sent::add captures
		// whatever the actions send. ScriptSimulation(0, "") answers script calls with an empty
		// output.
		return new RulesTesterService(context, settings, license(),
				new RulesTesterDirectoryServiceCacheQueryService(new UsersAttributesList(List.of(user())),
						new GroupAttributesList(), new DomainAttributesList()),
				thresholdProtector, new RulesTesterSendMessageService(sent::add),
				new RulesTesterProcessRunnerService(new ScriptSimulation(0, "")),
				new RulesTesterAttachmentSaverService(), new RulesTesterAttachmentLoaderService()).proceed(message);
	}

	/**
	 * Each message carries report.pdf (three bytes). A null html becomes an empty HTML body, which
	 * makes the message text-only.
	 */
	private static TestMessage message(String text, String html) {
		AttachmentCollection attachments = new AttachmentCollection();
		attachments.add(Attachment.of("report.pdf", new byte[] {1, 2, 3}, "application/pdf"));
		return new TestMessage("Sent", "m1", "", ZonedDateTime.now(), "ann@example.com", "bob@example.com", "", "",
				"Quarterly", html == null ? "" : html, text, new MimeHeaderCollection(), attachments);
	}

	private void template(String id, String text, String html) {
		// Stores the template under id in the shared settings with the given text and HTML bodies.
		// ATTACH_IMAGES matches the cid: reference the signature test expects.
		settings.getTemplateDescCollection().putTemplate(Template.builder().id(id).name(id)
				.text(new TemplateBody(id, text)).html(new TemplateBody(id, html))
				.embedImagesType(TemplateEmbedImagesType.ATTACH_IMAGES).build());
	}

	private static SignatureRule signature(TemplatePosition position) {
		SignatureRule rule = new SignatureRule("sig");
		rule.setTemplate(new TemplateReqDesc("sig", EncodingConvertType.ENCODING_FROM_TEMPLATE), position);
		return rule;
	}

	private static DisclaimerRule disclaimer(DisclaimerPositionType position) {
		DisclaimerRule rule = new DisclaimerRule("disc");
		rule.setTemplate(new TemplateReqDesc("disc", EncodingConvertType.ENCODING_FROM_TEMPLATE), position);
		rule.setDisclaimerNoDuplicates(new DisclaimerNoDuplicatesDesc(true, 5));
		return rule;
	}

	/**
	 * Wraps the one rule in an ActionDescCollection and sets it on whichever of the four group
	 * types is passed; any other type comes back without actions.
	 */
	private static <T extends msh.app.lib.action.desc.ActionDescAdapter> T rules(T rules, Rule rule) {
		ActionDescCollection actions = new ActionDescCollection();
		actions.add(rule);
		if (rules instanceof PolicyRulesGroup group) {
			group.setActions(actions);
		} else if (rules instanceof SignatureRules signatureRules) {
			signatureRules.setActions(actions);
		} else if (rules instanceof DisclaimerRules disclaimerRules) {
			disclaimerRules.setActions(actions);
		} else if (rules instanceof AutoresponderRules autoresponderRules) {
			autoresponderRules.setActions(actions);
		}
		return rules;
	}

	private static UserAttributes user() {
		// The only directory user. Angle brackets in the first name let the tests tell escaped
		// HTML from raw text.
		return UserAttributes.builder().id("u1").email("ann@example.com").firstName("Ann <A>").lastName("Lee")
				.photo(PHOTO).build();
	}

	/** A FULL licence built by the test itself. */
	private static ILicense license() {
		// Always valid, with an empty reason. The licence below is FULL, expires at LocalDate.MAX
		// and has null target and version limit.
		ILicenseValid valid = new ILicenseValid() {
			@Override
			public boolean getValue() {
				return true;
			}

			@Override
			public String getReason() {
				return "";
			}
		};
		return new ILicense() {
			@Override
			public LicenseType getLicenseType() {
				return LicenseType.FULL;
			}

			@Override
			public LocalDate getExpiryDate() {
				return LocalDate.MAX;
			}

			@Override
			public String getApplicationId() {
				return "test";
			}

			@Override
			public String getLicenseId() {
				return "test";
			}

			@Override
			public String getLicensedTo() {
				return "test";
			}

			@Override
			public LicenseTarget getLicenseTarget() {
				return null;
			}

			@Override
			public IVersionInfo getVersionLimit() {
				return null;
			}

			@Override
			public ILicenseValid getLicenseValid() {
				return valid;
			}
		};
	}
}
