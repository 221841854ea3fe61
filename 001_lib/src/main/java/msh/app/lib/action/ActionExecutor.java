/*
 * Applies a list of action descriptors to one message. The constructor registers one handler per
 * descriptor class in a MultiCommands dispatch table. Every handler wraps the same Message
 * instance, so a change made by one action is seen by the actions after it. proceed dispatches
 * each descriptor in list order and reports the message's resulting milter status. postProcessing
 * scrambles the subject when the license is missing or DEMO, then applies the accumulated body
 * changes to the message.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;
import msh.app.lib.Header;
import msh.app.lib.IO;
import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.desc.AddDisclaimerActionDesc;
import msh.app.lib.action.desc.AddSignatureActionDesc;
import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.desc.AttachCompressActionDesc;
import msh.app.lib.action.desc.AttachRemoveNameActionDesc;
import msh.app.lib.action.desc.AttachRemoveSizeActionDesc;
import msh.app.lib.action.desc.AttachRemoveTypeActionDesc;
import msh.app.lib.action.desc.AttachSaveActionDesc;
import msh.app.lib.action.desc.AttachStripActionDesc;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.desc.ChangeMessageFormatActionDesc;
import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.desc.HeaderRemoveActionDesc;
import msh.app.lib.action.desc.HeaderReplaceActionDesc;
import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.action.desc.RecipientAddActionDesc;
import msh.app.lib.action.desc.RecipientRemoveActionDesc;
import msh.app.lib.action.desc.RunExecActionDesc;
import msh.app.lib.action.desc.SubjectModifyActionDesc;
import msh.app.lib.action.desc.SubjectRewriteActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.dispatcher.MultiCommands;
import msh.lib.base.dispatcher.iface.ICmdHandler;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

public class ActionExecutor {

	/**
	 * Licencja modułu.
	 */
	private final ILicense license;
	
	/**
	 * Lista elementów tablicy akcji służących modyfikacji wiadomości.
	 */
	private final MultiCommands<IActionDesc> commands = new MultiCommands<>();
	
	/**
	 * Podczas przetwarzania metod akcji, zmieniane są wartości elementów obiektu wiadomości. 
	 */
	private Message message = null;
	
	/**
	 * Interfejs komunikatów.
	 */
	private IMessageProcessingTrace messageProcessingTrace;
	
	/**
	 * Konstruktor klasy.
	 */
	public ActionExecutor(IContext context, Message original, ILicense license) {
		// Must be set before the handlers below are built, because each one receives the message
		// through getMessage().
		this.message = original;
		this.license = license;
		
		this.messageProcessingTrace = context.get(IMessageProcessingTrace.class);

		// Both the environment and the template collection are required. Without either one, the
		// constructor throws before any handler is registered.
		IEnvContext env = context.get(IEnvContext.class);

		if (env == null) throw new UnsupportedOperationException("PROVIDE VALID IENVCONTEXT!");

		TemplateCollection templates = context.get(TemplateCollection.class);

		if (templates == null) throw new UnsupportedOperationException("PROVIDE VALID TEMPLATES!");
		
		add(AttachAddActionDesc.class, new AttachAddAction(context, this.getMessage()));
		add(AttachCompressActionDesc.class, new AttachCompressAction(context, this.getMessage()));
		add(AttachRemoveNameActionDesc.class, new AttachRemoveNameAction(context, this.getMessage()));
		add(AttachRemoveSizeActionDesc.class, new AttachRemoveSizeAction(context, this.getMessage()));
		add(AttachRemoveTypeActionDesc.class, new AttachRemoveTypeAction(context, this.getMessage()));
		add(AttachSaveActionDesc.class, new AttachSaveAction(context, this.getMessage()));
		add(AttachStripActionDesc.class, new AttachStripAction(context, this.getMessage(), templates));
		add(BlockMessageActionDesc.class, new BlockMessageAction(context, this.getMessage()));
		add(RecipientAddActionDesc.class, new RecipientAddAction(context, this.getMessage()));
		add(RecipientRemoveActionDesc.class, new RecipientRemoveAction(context, this.getMessage()));
		add(HeaderAddActionDesc.class, new HeaderAddAction(context, this.getMessage()));
		add(HeaderReplaceActionDesc.class, new HeaderReplaceAction(context, this.getMessage()));
		add(HeaderRemoveActionDesc.class, new HeaderRemoveAction(context, this.getMessage()));
		add(SubjectModifyActionDesc.class, new SubjectModifyAction(context, this.getMessage()));
		add(SubjectRewriteActionDesc.class, new SubjectRewriteAction(context, this.getMessage()));
		add(ChangeMessageFormatActionDesc.class, new ChangeMessageFormatAction(context, this.getMessage()));
		
		// put headers that must be appended in forwarded message not included...
		MimeHeaderCollection mimeHeaders = new MimeHeaderCollection();
		// Only the forward handler gets this collection holding FORWARD_MESSAGE. The new-message
		// handler is given NEW_MESSAGE directly.
		mimeHeaders.add(MimeHeader.FORWARD_MESSAGE);
		
		add(ForwardMessageActionDesc.class, new ForwardMessageAction(context, this.getMessage(), mimeHeaders, templates));
		add(NewMessageActionDesc.class, new NewMessageAction(context, this.getMessage(), templates, MimeHeader.NEW_MESSAGE));
		add(MoveAllRecipientsToBccActionDesc.class, new MoveAllRecipientsToBccAction(context, this.getMessage()));
		add(AddDisclaimerActionDesc.class, new AddDisclaimerAction(context, this.getMessage(), templates));
		add(AddSignatureActionDesc.class, new AddSignatureAction(context, this.getMessage(), templates));
		add(RunExecActionDesc.class, new RunExecAction(context, this.getMessage()));
		// The autoreply handler alone receives the templates directory path read from the
		// environment.
		add(AutoreplyMessageActionDesc.class, new AutoreplyMessageAction(context, getMessage(), env.get(IO.DIRPATH_TEMPLATES), templates));
	}
	
	/**
	 * Being protected, it can be called from subclasses to register further descriptor-to-handler
	 * pairs.
	 */
	protected void add(Class<?> c, ICmdHandler<IActionDesc> h) {
		this.commands.add(c, h);
	}

	public MilterHandlerStatus proceed(List<IActionDesc> actions) {
		// An empty list skips dispatch and returns the current status, after logging that there is
		// nothing to do.
		if (actions.isEmpty()) {
			info("No actions to execute.");
			return this.message.getMilterHandlerStatus();
		}
		
		for (IActionDesc actionDesc : actions) {
			try {
				info(String.format("Action --> %s", actionDesc.getActionName()));
				// The handler is chosen by the descriptor's runtime class. Its return value is
				// ignored; the status is read from the message afterwards.
				this.commands.invokeWithReturn(actionDesc);
				info("Done.");
			} catch (Exception e) {
				if (this.messageProcessingTrace != null) {
					this.messageProcessingTrace.exception(e);
				}
			}
		}
		return this.message.getMilterHandlerStatus();
	}
	
	protected Message getMessage() {
		return this.message;
	}

	public void info(String info) {
		if (this.messageProcessingTrace == null)
			return;
		this.messageProcessingTrace.info(info);
	}
	
	public void exception(Exception ex) {
		if (this.messageProcessingTrace == null)
			return;
		this.messageProcessingTrace.exception(ex);		
	}

	@SneakyThrows
	public void postProcessing() {

		// A null license type is handled the same way as DEMO.
		if (Objects.isNull(license.getLicenseType()) || LicenseType.DEMO.equals(license.getLicenseType())) {

			/**
			 * Temat jest poprawnie przetworzony ale zostanie za każdym razem wymieszany
			 */
			info("DEMO MODE: shuffle the subject...");

			// A null subject becomes an empty token array, so the header is set to an encoded
			// empty string. Splitting on single whitespace keeps empty tokens: "Q3  report" yields
			// "Q3", "" and "report", which are then shuffled and rejoined with single spaces.
			String[] subject = Optional.ofNullable(message.getSubject())
					.map(s -> s.split("\\s"))
					.orElse(new String[0]);

			// Arrays.asList gives a fixed-size list backed by the array. Collections.shuffle can
			// still reorder it in place because it only swaps elements.
			List<String> subjectTokens = Arrays.asList(subject);

			Collections.shuffle(subjectTokens);

			// encodeText leaves plain ASCII unchanged and turns other text into an RFC 2047
			// encoded word. Its checked exception escapes through @SneakyThrows.
			String shuffledSubject = MimeUtility.encodeText(
					String.join(" ", subjectTokens)
			);

			info("Shuffled subject: %s".formatted(shuffledSubject));

			message.setHeader(Header.SUBJECT, shuffledSubject);
		}

		// Runs for every license type, after any subject change.
		message.applyBodyChanges();
	}
}
