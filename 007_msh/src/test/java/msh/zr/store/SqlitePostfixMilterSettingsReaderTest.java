/*
 * Reads a migrated master filled with sample settings through SqlitePostfixMilterSettingsReader,
 * with one attachment file laid on disk under the folder the reader is given. Tests check the rule
 * sets, templates and attachments read back, that CachingPostfixMilterSettingsReader keeps one
 * result until its time to live is reached on a supplied clock, and that a stored payload which is
 * not valid JSON fails both readers with SettingsReadException.
 */
package msh.zr.store;

import static msh.zr.store.TestDatabases.execute;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import javax.sql.DataSource;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.ComparisonType;
import msh.app.lib.DisclaimerPositionType;
import msh.app.lib.Rule;
import msh.app.lib.SizeUnit;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.req.desc.MessageSizeReqDesc;
import msh.app.lib.settings.disclaimerrules.DisclaimerRule;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.app.lib.templates.Template;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The milter settings read from a master database made by the migrations, as the milter and the rules tester read them. */
class SqlitePostfixMilterSettingsReaderTest {

	@TempDir
	Path dir;

	private DataSource master;
	private SqlitePostfixMilterSettingsReader reader;

	@BeforeEach
	void sampleMaster() throws Exception {
		master = TestDatabases.master(dir.resolve("master.db"));
		TestDatabases.sampleSettings(master);
		// The folder the reader takes attachment content from; file a1 holds "terms", checked
		// against attachment a1 below.
		Path files = Files.createDirectories(dir.resolve("attachments"));
		Files.writeString(files.resolve("a1"), "terms");
		reader = new SqlitePostfixMilterSettingsReader(master, StoreObjectMapper.create(), files);
	}

	@Test
	void readsEverySettingsKind() {
		var settings = reader.read();

		var group = (PolicyRulesGroup) settings.getPolicyRules().getActions().getFirst();
		assertThat(group.getName()).isEqualTo("Main");
		var rule = (Rule) group.getActions().getFirst();
		assertThat(rule.getName()).isEqualTo("Big mail");
		assertThat(rule.getActionDescription()).isEqualTo("Tags big mail");
		assertThat(rule.getConditions().getMatchMode()).isEqualTo(AnyOrAllType.ANY);
		var condition = (MessageSizeReqDesc) rule.getConditions().getFirst();
		assertThat(condition.getValue()).isEqualTo(5);
		assertThat(condition.getSizeUnit()).isEqualTo(SizeUnit.MB);
		assertThat(condition.getCompareType()).isEqualTo(ComparisonType.GE);
		assertThat(((MessageSizeReqDesc) rule.getExceptions().getFirst()).getValue()).isEqualTo(20);
		assertThat(rule.getActions()).hasSize(2);
		assertThat(((HeaderAddActionDesc) rule.getActions().getFirst()).getValue()).isEqualTo("big");
		assertThat(rule.getNextAction()).isNotNull();
		assertThat(rule.getScheduler()).isNotNull();

		assertThat(settings.getSignatureRules().getActions()).hasSize(1);
		var disclaimer = (DisclaimerRule) settings.getDisclaimerRules().getActions().getFirst();
		assertThat(disclaimer.getPositionType()).isEqualTo(DisclaimerPositionType.TOP);
		assertThat(settings.getAutoresponderRules().getActions()).hasSize(1);
		assertThat(settings.getTemplateDescCollection().findById("t1")).get()
			.extracting(Template::type).isEqualTo(Template.TemplateType.IMPORTED);
		assertThat(settings.getAttachmentDescCollection().findById("a1")).get()
			.satisfies(attachment -> assertThat(new String(attachment.content())).isEqualTo("terms"));
	}

	@Test
	void theCachingReaderRereadsAfterItsTimeToLive() throws SQLException {
		// An array, so the clock lambda reads a value the test can still change.
		long[] now = {0};
		// Time to live 1000, with the clock read from now[0].
		var caching = new CachingPostfixMilterSettingsReader(reader, 1_000, () -> now[0]);
		var first = caching.get();
		execute(master, "DELETE FROM signature_rules");
		// At 999 the time to live is not reached, so the same instance comes back even though the
		// database has changed.
		now[0] = 999;
		assertThat(caching.get()).isSameAs(first);
		// At exactly 1000 the cache reads again and sees the deleted signature rules.
		now[0] = 1_000;
		assertThat(caching.get().getSignatureRules().getActions()).isEmpty();
	}

	@Test
	void aBrokenPayloadCannotBeRead() throws SQLException {
		// Makes condition c1's payload invalid JSON; the reader wraps the parse failure in
		// SettingsReadException.
		execute(master, "UPDATE policy_rule_condition_details SET payload = '{broken' WHERE condition_id = 'c1'");
		assertThatThrownBy(reader::read).isInstanceOf(SettingsReadException.class);
		// The caching reader passes the failure on instead of returning a result.
		assertThatThrownBy(new CachingPostfixMilterSettingsReader(reader, 1_000)::get)
			.isInstanceOf(SettingsReadException.class);
	}
}
