/*
 * Mutable autoreply settings, with Lombok getters and setters for every field. A new descriptor
 * starts as an HTML reply that keeps the original subject, does not attach the original, is sent
 * from the message recipient and uses the several-send type, with empty header and attachment
 * collections.
 */
package msh.app.lib.action.desc;

import java.io.Serial;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.FileCollection;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.protector.MessageCountProtectionReqDesc;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;

/**
 * The reply an autoresponder rule sends; actionRuleId is the id of that rule, which keys its
 * loop protection.
 */
@Getter
@Setter
public class AutoreplyMessageActionDesc extends ActionDescAdapter {

	@Serial
	private static final long serialVersionUID = 3323018945372710263L;

	private String actionRuleId;

	private String templateId;

	private ContentFormatType format = ContentFormatType.HTML;

	private AutoreplySubjectUseType subjectUseType = AutoreplySubjectUseType.USE_ORIGINAL_SUBJECT;

	private String subjectPrepend;

	private String subjectThis;

	private OriginalMessageAttachType originalMessageAttach = OriginalMessageAttachType.DO_NOT_ATTACH_ORIGINAL;

	private boolean insertReplySeparator;

	private AutoreplySenderIsFromType autoreplySenderIsFrom = AutoreplySenderIsFromType.SENDER_IS_MESSAGE_RECIPIENT;

	private String autoreplySenderFromEmailAddress;

	private AutoreplySendSeveralType autoreplySendSeveral = AutoreplySendSeveralType.SEND_SEVERAL;

	private String autoreplySendOneEmailAddress;

	/**
	 * Has no initial value, so unlike the collections below it stays null until a setter gives it
	 * one.
	 */
	private MessageCountProtectionReqDesc protection;

	/**
	 * Starts as an empty collection, so getHeaders on a new descriptor returns an empty
	 * collection, not null, until a setter replaces it.
	 */
	private MimeHeaderCollection headers = new MimeHeaderCollection();

	/**
	 * Starts empty for the same reason, so a descriptor with no files holds an empty collection
	 * rather than null.
	 */
	private FileCollection attachments = new FileCollection();

	@Override
	public String getActionName() {
		return "Autoreply Message";
	}
}
