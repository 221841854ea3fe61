package msh.zr.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import msh.app.lib.settings.PostfixMilterSettings;
import msh.zr.store.rules.AutoresponderRulesReader;
import msh.zr.store.rules.DisclaimerRulesReader;
import msh.zr.store.rules.PolicyRulesReader;
import msh.zr.store.rules.RuleActionsReader;
import msh.zr.store.rules.RuleConditionsReader;
import msh.zr.store.rules.RuleSchedulerReader;
import msh.zr.store.rules.SignatureRulesReader;
import msh.zr.store.rules.TemplatesReader;

/**
 * Reads the whole milter settings from a settings database (the master or a node database):
 * templates, stored attachments, server configuration, signature positioning, the rules
 * processing switches and the four rule sets.
 */
@RequiredArgsConstructor
public class SqlitePostfixMilterSettingsReader {

	private final DataSource dataSource;
	private final ObjectMapper objectMapper;
	/** The folder of the stored attachment files, {@code <install>/var/attachments}. */
	private final Path attachmentsDir;

	/**
	 * @throws SettingsReadException when the database cannot be read or a stored payload cannot be
	 *                               parsed
	 */
	public PostfixMilterSettings read() {
		try {
			var conditions = new RuleConditionsReader(dataSource, objectMapper);
			var scheduler = new RuleSchedulerReader(dataSource);
			var settings = new PostfixMilterSettings();
			settings.setTemplatesDescCollection(new TemplatesReader(dataSource).read());
			settings.setAttachmentsDescCollection(new StoredAttachmentsReader(dataSource, attachmentsDir).read());
			settings.setServerConfig(new ServerConfigReader(dataSource).read());
			settings.setSignatureSettings(new SignaturePositionReader(dataSource).read());
			settings.setRulesProcessingConfig(new RulesProcessingReader(dataSource).read());
			settings.setPolicyRules(new PolicyRulesReader(dataSource, conditions,
				new RuleActionsReader(dataSource, objectMapper), scheduler).read());
			settings.setSignatureRules(new SignatureRulesReader(dataSource, conditions, scheduler).read());
			settings.setDisclaimerRules(new DisclaimerRulesReader(dataSource, conditions, scheduler).read());
			settings.setAutoresponderRules(
				new AutoresponderRulesReader(dataSource, conditions, scheduler, objectMapper).read());
			return settings;
		} catch (SettingsReadException ex) {
			throw ex;
		} catch (Exception ex) {
			// The payload mappers throw Jackson's exceptions unchecked; a stored value that cannot be
			// read is reported like a failed query.
			throw new SettingsReadException(new SQLException(ex.getMessage(), ex));
		}
	}
}
