/*
 * Holds the editable settings of one autoresponder rule for a web view as a plain mutable bean,
 * with Lombok generating its accessors, toString and a constructor that takes every field.
 */
package msh.zr.web.views.autoresponderrules;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.lib.base.IntervalUnitType;
import msh.zr.store.rules.actions.AttachmentEntry;
import msh.zr.web.views.policyrules.ConditionMatchMode;

@Data
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class AutoresponderRuleItem {

	private String id;
	private boolean active;
	private String name;
	private String description;
	private String templateId;
	private ContentFormatType format;
	private AutoreplySubjectUseType subjectUseType;
	private String subjectPrepend;
	private String subjectThis;
	private OriginalMessageAttachType originalMessageAttach;
	private AutoreplySenderIsFromType senderIsFrom;
	private String senderFromEmail;
	private AutoreplySendSeveralType sendSeveral;
	private String sendOneEmail;
	private ConditionMatchMode conditionMatchMode;
	private ConditionMatchMode exceptionMatchMode;
	private boolean alwaysOn;
	private String timeZone;
	private boolean protectionEnabled;
	private int protectionMax;
	private int protectionInterval;
	private IntervalUnitType protectionPer;
	private List<AttachmentEntry> attachments;

}
