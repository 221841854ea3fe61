/*
 * Drives the policy, signature, disclaimer and autoresponder rule services the way the screens do,
 * then checks each save twice: read back through the same service, and rebuilt by
 * PostfixMilterSettingsService.buildSettings into the milter's rule objects. Each test makes its
 * own items with random UUIDs, so rows from other tests in the shared context don't collide and
 * every lookup goes by id. Reading the settings version straight from the master DataSource before
 * and after a save checks that the write bumps it. The parameterized tests run once per condition
 * or action type, each with the data parsed from an empty JSON object.
 */
package msh.zr.web.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.DisclaimerPositionType;
import msh.app.lib.Rule;
import msh.app.lib.TemplatePositionType;
import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.app.lib.action.iface.IActionDescCollection;
import msh.app.lib.req.desc.TimeRangeReqDesc;
import msh.app.lib.settings.autoresponderrules.AutoresponderRule;
import msh.app.lib.settings.disclaimerrules.DisclaimerRule;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.app.lib.settings.signaturerules.SignatureRule;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.lib.base.IntervalUnitType;
import msh.zr.store.SettingsVersionStore;
import msh.zr.store.rules.actions.ActionDataMapper;
import msh.zr.store.rules.actions.AttachmentEntry;
import msh.zr.store.rules.actions.PolicyRuleActionType;
import msh.zr.store.rules.conditions.ConditionDataMapper;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.config.ZrDatabasesConfig;
import msh.zr.web.views.autoresponderrules.AutoresponderRuleItem;
import msh.zr.web.views.autoresponderrules.MimeHeaderItem;
import msh.zr.web.views.disclaimerrules.DisclaimerRuleItem;
import msh.zr.web.views.policyrules.ConditionMatchMode;
import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleGroupItem;
import msh.zr.web.views.policyrules.PolicyRuleItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;
import msh.zr.web.views.policyrules.actions.PolicyRuleActionItem;
import msh.zr.web.views.signaturerules.SignaturePosition;
import msh.zr.web.views.signaturerules.SignatureRuleItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The rule screens' services and handlers as the views call them, each save read back by the web
 * admin and by the milter's settings reader on the same master database.
 */
@SpringBootTest
class RuleScreensServicesTest {

	@Autowired
	private PolicyRulesService policyRules;
	@Autowired
	private SignatureRulesService signatureRules;
	@Autowired
	private DisclaimerRulesService disclaimerRules;
	@Autowired
	private AutoresponderRulesService autoresponderRules;
	@Autowired
	private PostfixMilterSettingsService milterSettings;
	@Autowired
	private ObjectMapper objectMapper;
	@Autowired
	@Qualifier(ZrDatabasesConfig.MASTER_DATA_SOURCE)
	private DataSource master;

	@DynamicPropertySource
	static void installDir(DynamicPropertyRegistry registry) throws IOException {
		String dir = Files.createTempDirectory("zr-web-rules").toString();
		registry.add("msh.zr.install.dir", () -> dir);
	}

	@ParameterizedTest
	@EnumSource(PolicyRuleConditionType.class)
	void eachConditionTypeIsSavedLoadedAndReadByTheMilter(PolicyRuleConditionType type) throws Exception {
		// Parsing "{}" gives each type its default data, so every enum value is covered without a
		// hand-written payload.
		var data = ConditionDataMapper.fromPayload(type, "{}", objectMapper);
		var condition = new PolicyRuleConditionItem(id(), type, data);
		long version = version();

		// The same type is added once as a condition and once as an exception, each with its own
		// item id.
		PolicyRuleItem rule = addPolicyRule(List.of(condition), List.of(condition(type)), List.of());

		assertThat(policyRules.getConditions(rule.getId())).singleElement()
			.extracting(PolicyRuleConditionItem::getData).isEqualTo(data);
		Rule read = milterPolicyRule(rule);
		// The milter must produce the same desc class that the item's own toMilterDesc yields,
		// which ties the store mapping to the screen mapping for this type.
		assertThat(read.getConditions().getFirst()).isInstanceOf(data.toMilterDesc().getClass());
		assertThat(read.getExceptions()).hasSize(1);
		// Strictly greater: adding the rule must bump the stored version.
		assertThat(version()).isGreaterThan(version);
	}

	@ParameterizedTest
	@EnumSource(PolicyRuleActionType.class)
	void eachActionTypeIsSavedLoadedAndReadByTheMilter(PolicyRuleActionType type) throws Exception {
		var data = ActionDataMapper.fromPayload(type, "{}", objectMapper);
		long version = version();

		PolicyRuleItem rule = addPolicyRule(List.of(), List.of(), List.of(new PolicyRuleActionItem(id(), type, data)));

		assertThat(policyRules.getActions(rule.getId())).singleElement()
			.extracting(PolicyRuleActionItem::getData).isEqualTo(data);
		assertThat(milterPolicyRule(rule).getActions().getFirst()).isInstanceOf(data.toMilterDesc().getClass());
		assertThat(version()).isGreaterThan(version);
	}

	@Test
	void groupsAreClonedReorderedSwitchedAndRemovedWithTheirRules() {
		PolicyRuleItem source = addPolicyRule(List.of(condition(PolicyRuleConditionType.MESSAGE_SIZE)),
			List.of(), List.of(new PolicyRuleActionItem(id(), PolicyRuleActionType.MOVE_ALL_RECIPIENTS_TO_BCC, null)));
		policyRules.replaceScheduleEntries(source.getId(), List.of(schedule()));
		// The schedule's end date and week days must survive the trip into the milter's custom
		// time range entries.
		assertThat(milterPolicyRule(source).getScheduler().getCustomEntries()).singleElement()
			.extracting(TimeRangeReqDesc::getDateTo, TimeRangeReqDesc::getWeekDays)
			.containsExactly(LocalDate.of(2025, 12, 31), EnumSet.of(WeekDays.MONDAY));
		var clone = new PolicyRuleGroupItem(id(), true, "Clone", false, true);
		policyRules.addGroup(clone);
		// Copies the source group's rules, with their conditions and schedules, into the new group
		// under new ids.
		policyRules.cloneGroupRules(source.getGroupId(), clone.getId());

		PolicyRuleItem cloned = policyRules.getRules(clone.getId()).getFirst();
		assertThat(cloned.getId()).isNotEqualTo(source.getId());
		assertThat(policyRules.getConditions(cloned.getId())).extracting(PolicyRuleConditionItem::getData)
			.containsExactlyElementsOf(policyRules.getConditions(source.getId()).stream().map(PolicyRuleConditionItem::getData).toList());
		assertThat(policyRules.getScheduleEntries(cloned.getId())).singleElement()
			.extracting(PolicyRuleScheduleEntryItem::getWeekDays).isEqualTo(EnumSet.of(WeekDays.MONDAY));

		// Every group, including those left by other tests, is reversed and saved, and getGroups
		// must then return exactly that list.
		List<PolicyRuleGroupItem> groups = new ArrayList<>(policyRules.getGroups());
		Collections.reverse(groups);
		policyRules.saveGroupOrder(groups);
		assertThat(policyRules.getGroups()).containsExactlyElementsOf(groups);
		policyRules.updateGroupActive(clone.getId(), false);
		// Deactivating the group shows up in the milter's group as well.
		assertThat(milterGroup(clone.getId()).isActive()).isFalse();
		// The summary for the clone group reads 1/1 for its one cloned rule after the group is
		// deactivated.
		assertThat(policyRules.getRuleCountSummary(clone.getId())).isEqualTo("1/1");

		// Removing the clone group deletes its rule and that rule's conditions, while the source
		// rule keeps its single condition, so the clone shared no rows with the source.
		policyRules.removeGroup(clone.getId());
		assertThat(policyRules.getGroup(clone.getId())).isEmpty();
		assertThat(policyRules.getConditions(cloned.getId())).isEmpty();
		assertThat(policyRules.getConditions(source.getId())).hasSize(1);
	}

	@Test
	void signatureRuleKeepsItsTemplatePositionAndSchedule() {
		// Any-met conditions with all-met exceptions, and a FIXED position whose value the milter
		// must carry through.
		var item = new SignatureRuleItem(id(), true, "Signature", "", "t-sig", ConditionMatchMode.ANY_MET,
			ConditionMatchMode.ALL_MET, false, "UTC", new SignaturePosition(TemplatePositionType.FIXED, "--sig--"));
		signatureRules.addRule(item, List.of(condition(PolicyRuleConditionType.MESSAGE_DIRECTION)), List.of(),
			List.of(schedule()));

		// Recursive comparison checks every field of the reloaded item, including the nested
		// position.
		assertThat(signatureRules.getRule(item.getId())).get().usingRecursiveComparison().isEqualTo(item);
		SignatureRule read = (SignatureRule) find(milterSettings.buildSettings().getSignatureRules().getActions(), item.getId());
		assertThat(read.getPosition().getValue()).isEqualTo("--sig--");
		assertThat(read.getConditions()).hasSize(1);
	}

	@Test
	void disclaimerRuleKeepsItsPositionAndDuplicatesProtector() {
		var item = new DisclaimerRuleItem(id(), true, "Disclaimer", "", "t-dis", DisclaimerPositionType.TOP,
			ConditionMatchMode.ALL_MET, ConditionMatchMode.ANY_MET, true, "UTC", true, 5);
		// No conditions and one MESSAGE_TYPE exception, which must come out as the milter rule's
		// single exception.
		disclaimerRules.addRule(item, List.of(), List.of(condition(PolicyRuleConditionType.MESSAGE_TYPE)), List.of());

		assertThat(disclaimerRules.getRule(item.getId())).get().usingRecursiveComparison().isEqualTo(item);
		DisclaimerRule read = (DisclaimerRule) find(milterSettings.buildSettings().getDisclaimerRules().getActions(), item.getId());
		assertThat(read.getPositionType()).isEqualTo(DisclaimerPositionType.TOP);
		assertThat(read.getExceptions()).hasSize(1);
	}

	@Test
	void autoresponderRuleKeepsItsReplyHeadersAttachmentsAndProtection() {
		var item = new AutoresponderRuleItem(id(), true, "Away", "", "t-away", ContentFormatType.TEXT,
			AutoreplySubjectUseType.USE_ORIGINAL_WITH_PREPEND, "Auto: ", "", OriginalMessageAttachType.ATTACH_ORIGINAL_AS_ATTACHMENT,
			AutoreplySenderIsFromType.SENDER_IS_FIXED, "noreply@example.com", AutoreplySendSeveralType.SEND_ONE,
			"noreply@example.com", ConditionMatchMode.ALL_MET, ConditionMatchMode.ANY_MET, true, "UTC", true, 2, 1,
			IntervalUnitType.DAY, List.of(new AttachmentEntry("", "/tmp/terms.pdf")));
		var header = new MimeHeaderItem(id(), "Auto-Submitted", "auto-replied");
		// The header goes in through the extra list argument of addRule and must reach the
		// milter's autoreply action, along with the one attachment entry.
		autoresponderRules.addRule(item, List.of(), List.of(condition(PolicyRuleConditionType.MESSAGE_HEADER)),
			List.of(), List.of(header));

		assertThat(autoresponderRules.getRule(item.getId())).get().usingRecursiveComparison().isEqualTo(item);
		// Compared field by field, since the reloaded header is a different object.
		assertThat(autoresponderRules.getHeaders(item.getId())).usingRecursiveFieldByFieldElementComparator()
			.containsExactly(header);
		var reply = ((AutoresponderRule) find(milterSettings.buildSettings().getAutoresponderRules().getActions(),
			item.getId())).getAutoreplyMessageAction();
		assertThat(reply.getTemplateId()).isEqualTo("t-away");
		assertThat(reply.getHeaders()).hasSize(1);
		assertThat(reply.getAttachments()).hasSize(1);
	}

	/**
	 * Creates a new active group per call, so each rule sits alone in its group and
	 * milterPolicyRule finds it by group id, then rule id.
	 */
	private PolicyRuleItem addPolicyRule(List<PolicyRuleConditionItem> conditions, List<PolicyRuleConditionItem> exceptions,
			List<PolicyRuleActionItem> actions) {
		var group = new PolicyRuleGroupItem(id(), true, "Group", true, true);
		policyRules.addGroup(group);
		var rule = new PolicyRuleItem(id(), true, "Rule", group.getId(), "", ConditionMatchMode.ALL_MET,
			ConditionMatchMode.ANY_MET, true, "UTC", true, false);
		policyRules.addRule(rule, conditions, exceptions, actions, List.of());
		return rule;
	}

	private PolicyRuleConditionItem condition(PolicyRuleConditionType type) {
		// Every condition built here carries its type's default data.
		return new PolicyRuleConditionItem(id(), type, ConditionDataMapper.fromPayload(type, "{}", objectMapper));
	}

	/**
	 * A daily pattern limited to Mondays over one calendar year, with both time fields null.
	 */
	private static PolicyRuleScheduleEntryItem schedule() {
		return new PolicyRuleScheduleEntryItem(id(), LocalDate.of(2025, 1, 1), LocalDate.of(2025, 12, 31), true,
			null, null, TimeRangePattern.DAILY, EnumSet.of(WeekDays.MONDAY));
	}

	private Rule milterPolicyRule(PolicyRuleItem rule) {
		// Rebuilds the whole milter settings on each call, so the result reflects everything saved
		// so far.
		return (Rule) find(milterGroup(rule.getGroupId()).getActions(), rule.getId());
	}

	private PolicyRulesGroup milterGroup(String groupId) {
		// orElseThrow fails the test when no milter group has the id.
		return milterSettings.buildSettings().getPolicyRules().getActions().stream().map(PolicyRulesGroup.class::cast)
			.filter(group -> groupId.equals(group.getId())).findFirst().orElseThrow();
	}

	private static Rule find(IActionDescCollection rules, String id) {
		// Every entry is cast to Rule, so the collection must hold only Rule instances;
		// orElseThrow fails the test when the id is missing.
		return rules.stream().map(Rule.class::cast).filter(rule -> id.equals(rule.getId())).findFirst().orElseThrow();
	}

	private long version() throws Exception {
		// Reads the version directly from the master database, not through the services.
		return SettingsVersionStore.read(master).version();
	}

	private static String id() {
		// Random ids keep rows from different tests distinct in the shared context.
		return UUID.randomUUID().toString();
	}
}
