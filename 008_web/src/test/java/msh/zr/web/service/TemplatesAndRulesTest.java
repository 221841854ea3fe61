/*
 * Runs the template, stored attachment, signature wizard and rule services in one Spring context
 * on a temp install directory, checking that saves bump the settings version and come out of
 * buildSettings as the milter reads them. A designer template is rendered end to end: a directory
 * user's variables are substituted by VariablesParser and the result passed through the sanitizer.
 * The two in-use tests first tie an item to a rule, then check that single and bulk removal throw
 * IllegalStateException while the rule exists; for attachments, the stored file under
 * var/attachments is checked alongside the record.
 */
package msh.zr.web.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.TemplatePositionType;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.HtmlTemplateReader;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.app.lib.templates.Template;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.app.lib.variables.userattributes.UserAttributeVariablesBuilder;
import msh.lib.base.IntervalUnitType;
import msh.zr.store.SettingsVersionStore;
import msh.zr.store.rules.actions.AttachmentEntry;
import msh.zr.web.config.ZrDatabasesConfig;
import msh.zr.web.views.autoresponderrules.AutoresponderRuleItem;
import msh.zr.web.views.policyrules.ConditionMatchMode;
import msh.zr.web.views.signaturerules.SignaturePosition;
import msh.zr.web.views.signaturerules.SignatureRuleItem;
import msh.zr.web.views.templates.TemplateItem;
import msh.zr.web.views.templates.TemplateVariableCatalog;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The template and stored-attachment screens' jobs through the services they call, each save read back
 * by the milter's settings reader on the master database; removals refused while a rule uses the item.
 */
@SpringBootTest
class TemplatesAndRulesTest {

	/**
	 * Static because the property source runs in a static context before any test instance exists;
	 * the attachment test checks files under it.
	 */
	private static Path installDir;

	@Autowired
	private TemplatesService templates;
	@Autowired
	private AttachmentsService attachments;
	@Autowired
	private SignatureWizardService wizard;
	@Autowired
	private SignatureRulesService signatureRules;
	@Autowired
	private AutoresponderRulesService autoresponderRules;
	@Autowired
	private PostfixMilterSettingsService milterSettings;
	@Autowired
	private ContextService contextService;
	@Autowired
	private HtmlTemplateSanitizer sanitizer;
	@Autowired
	@Qualifier(ZrDatabasesConfig.MASTER_DATA_SOURCE)
	private DataSource master;

	@DynamicPropertySource
	static void installDir(DynamicPropertyRegistry registry) throws IOException {
		installDir = Files.createTempDirectory("zr-web-templates");
		registry.add("msh.zr.install.dir", installDir::toString);
	}

	@Test
	void designerTemplateIsSavedReadByTheMilterAndPreviewedWithADirectoryUser() throws Exception {
		long version = version();
		// The brace placeholders are filled from the user's first and last name in the render
		// below.
		TemplateItem item = template(Template.TemplateType.DESIGNER, "<p>Regards, {firstName} {lastName}</p>");

		templates.save(item);

		assertThat(version()).isGreaterThan(version);
		Template read = milterSettings.buildSettings().getTemplateDescCollection().findById(item.getId()).orElseThrow();
		assertThat(read.html().content()).isEqualTo(item.getHtmlContent());
		var user = UserAttributes.builder().id("u1").email("alice@example.com").firstName("Alice").lastName("Archer").build();
		// The parser is built from the service context with null as its second argument, then
		// given MiscVar and the user's attribute variables before proceed runs.
		var parser = new VariablesParser(contextService.getContext(), null);
		parser.add(new MiscVar());
		parser.add(UserAttributeVariablesBuilder.from(user));
		// The rendered HTML goes through the sanitizer, and the expected output shows the
		// paragraph tag is kept.
		assertThat(sanitizer.sanitize(parser.proceed(read.html().content(), ContentFormatType.HTML)))
			.isEqualTo("<p>Regards, Alice Archer</p>");
	}

	@Test
	void wizardLayoutKeepsMergeTokensDropsDisabledFieldsAndPreviewsSampleValues() {
		var defaults = wizard.defaults();
		// Starts from the wizard defaults, changes the primary color and sets two field states: an
		// enabled one whose text holds angle brackets, and a disabled one holding {company}.
		var state = new WizardState(defaults.layoutId(), defaults.fontFamily(), defaults.fontSize(), "#123456",
			defaults.secondaryColor(), defaults.photo(), defaults.firstName(), defaults.lastName(),
			new WizardState.FieldState(true, "Chief <Tester>"), new WizardState.FieldState(false, "{company}"),
			defaults.mail(), defaults.phoneNumber(), defaults.mobileNumber(), defaults.streetAddress(),
			defaults.postalCode(), defaults.city());

		String html = wizard.generate(state);

		// Merge tokens and conditional blocks stay in the generated HTML for later substitution,
		// the enabled field's text is HTML-escaped, and the disabled field's content is left out.
		assertThat(html).contains("{#if mail}", "{firstName}", "Chief &lt;Tester&gt;", "#123456").doesNotContain("{company}");
		// The state round-trips through its JSON form unchanged.
		assertThat(wizard.parse(wizard.toJson(state))).isEqualTo(state);
		// The preview fills tokens from the catalog's sample values and resolves the conditional
		// blocks, so no token syntax is left.
		assertThat(wizard.preview(state, TemplateVariableCatalog.sampleValues()))
			.contains("john.smith@example.com").doesNotContain("{mail}", "{#if");
	}

	@Test
	void importedTemplateInlinesItsUploadedImages() {
		// The relative images/logo.png reference is matched to the upload by its file name and
		// replaced with a data URI holding those bytes.
		String html = HtmlTemplateReader.inlineImages("<p>Hi</p><img src=\"images/logo.png\">",
			Map.of("logo.png", "PNG".getBytes(StandardCharsets.US_ASCII)));
		TemplateItem item = template(Template.TemplateType.IMPORTED, html);

		templates.save(item);

		// The inlined HTML is stored exactly as it was given to save.
		assertThat(templates.findById(item.getId())).get().extracting(TemplateItem::getHtmlContent)
			.isEqualTo("<p>Hi</p><img src=\"data:image/png;base64,UE5H\">");
	}

	@Test
	void templateInUseIsNotRemoved() {
		TemplateItem used = template(Template.TemplateType.DESIGNER, "<p>Signature</p>");
		templates.save(used);
		// The clone gets its own id and no rule refers to it.
		TemplateItem clone = templates.cloneTemplate(used.getId());
		// Only the original is used, by this signature rule.
		signatureRules.addRule(new SignatureRuleItem(id(), true, "Uses it", "", used.getId(), ConditionMatchMode.ALL_MET,
			ConditionMatchMode.ANY_MET, true, "UTC", new SignaturePosition(TemplatePositionType.REGEX, "")),
			List.of(), List.of(), List.of());

		// Asking about both ids returns one entry, naming the rule that uses the original.
		assertThat(templates.usedBy(List.of(used.getId(), clone.getId()))).singleElement().asString().contains("Uses it");
		assertThatThrownBy(() -> templates.remove(used.getId())).isInstanceOf(IllegalStateException.class);
		// Bulk removal throws as well while one template is in use.
		assertThatThrownBy(templates::removeAll).isInstanceOf(IllegalStateException.class);
		templates.remove(clone.getId());
		assertThat(templates.findById(used.getId())).isPresent();
		assertThat(templates.findById(clone.getId())).isEmpty();
	}

	@Test
	void storedAttachmentIsUploadedRenamedReadByTheMilterAndKeptWhileInUse() throws Exception {
		long version = version();
		attachments.add("terms.pdf", "application/pdf", "%PDF".getBytes(StandardCharsets.US_ASCII));
		String id = attachments.list().stream().filter(a -> a.getFileName().equals("terms.pdf")).findFirst().orElseThrow().getId();
		// The new name has surrounding spaces and the milter reads it trimmed; a name of only
		// spaces is rejected.
		attachments.rename(id, " Terms ");

		assertThat(version()).isGreaterThan(version);
		var read = milterSettings.buildSettings().getAttachmentDescCollection().findById(id).orElseThrow();
		assertThat(read.name()).isEqualTo("Terms");
		// The milter reads the stored bytes back unchanged.
		assertThat(read.content()).asString(StandardCharsets.US_ASCII).isEqualTo("%PDF");
		assertThatThrownBy(() -> attachments.rename(id, " ")).isInstanceOf(IllegalArgumentException.class);

		var rule = new AutoresponderRuleItem(id(), true, "Away", "", "t-away", ContentFormatType.TEXT,
			AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT, "Auto: ", "", OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL,
			AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT, "", AutoreplySendSeveralType.SEND_SEVERAL, "",
			ConditionMatchMode.ALL_MET, ConditionMatchMode.ANY_MET, true, "UTC", false, 1, 1, IntervalUnitType.DAY,
			List.of(new AttachmentEntry(id, "")));
		// The rule refers to the attachment by its id, with an empty path.
		autoresponderRules.addRule(rule, List.of(), List.of(), List.of(), List.of());
		assertThat(attachments.usedBy(List.of(id))).singleElement().asString().contains("Away");
		assertThatThrownBy(() -> attachments.remove(id)).isInstanceOf(IllegalStateException.class);
		assertThatThrownBy(attachments::removeAll).isInstanceOf(IllegalStateException.class);
		// The file, named by the attachment id, stays on disk while removal is refused.
		assertThat(installDir.resolve("var/attachments").resolve(id)).exists();

		// Removing the rule first frees the attachment, after which removal deletes both the
		// record and the file.
		autoresponderRules.removeRule(rule.getId());
		attachments.remove(id);
		assertThat(attachments.findById(id)).isEmpty();
		assertThat(installDir.resolve("var/attachments").resolve(id)).doesNotExist();
	}

	private static TemplateItem template(Template.TemplateType type, String html) {
		// Every test template uses DONT_EMBED and empty strings for its other text fields.
		return new TemplateItem(id(), "Template " + type, type, html, "", Template.TemplateEmbedImagesType.DONT_EMBED, "");
	}

	private long version() throws Exception {
		return SettingsVersionStore.read(master).version();
	}

	private static String id() {
		return UUID.randomUUID().toString();
	}
}
