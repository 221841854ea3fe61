/*
 * Builds the editing panel for a requirement descriptor by choosing code according to the
 * descriptor's runtime class. getPanel stores the context and the help-URL pack in static fields,
 * then has MultiMethodEx invoke the matching create overload of Creator with req. That overload
 * looks up the help URL for the descriptor's class, builds the panel and writes it into the static
 * result, which getPanel then returns. All of this state is static and shared, so calls must not
 * overlap across threads, and each call overwrites what the previous one left.
 */
package msh.app.lib.ui.wizard;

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
import msh.app.lib.req.desc.TimeRangeReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.ui.IDescPanel;
import msh.app.lib.ui.panel.req.PanelReqAllMessages;
import msh.app.lib.ui.panel.req.PanelReqAttachArchiveContent;
import msh.app.lib.ui.panel.req.PanelReqAttachCount;
import msh.app.lib.ui.panel.req.PanelReqAttachEncrypted;
import msh.app.lib.ui.panel.req.PanelReqAttachName;
import msh.app.lib.ui.panel.req.PanelReqAttachSize;
import msh.app.lib.ui.panel.req.PanelReqAttachType;
import msh.app.lib.ui.panel.req.PanelReqExternalScript;
import msh.app.lib.ui.panel.req.PanelReqMessageCountBasedOnRecipient;
import msh.app.lib.ui.panel.req.PanelReqMessageCountBasedOnSender;
import msh.app.lib.ui.panel.req.PanelReqMessageDirection;
import msh.app.lib.ui.panel.req.PanelReqMessageHeader;
import msh.app.lib.ui.panel.req.PanelReqMessageKeywordSearching;
import msh.app.lib.ui.panel.req.PanelReqMessageRecipient;
import msh.app.lib.ui.panel.req.PanelReqMessageRecipientsCount;
import msh.app.lib.ui.panel.req.PanelReqMessageSender;
import msh.app.lib.ui.panel.req.PanelReqMessageSize;
import msh.app.lib.ui.panel.req.PanelReqMessageType;
import msh.app.lib.ui.panel.req.PanelReqTimeRangeEx;
import msh.lib.base.dispatcher.MultiMethodEx;
import msh.lib.base.iface.IContext;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;

public class WizardPageReqFactory {
	/**
	 * Holds one create overload per descriptor type; each reads the static context and pack, so
	 * they only make sense while getPanel is running, after it has assigned both fields.
	 */
	private static class Creator {
		/**
		 * The help URL is keyed by desc.getClass(), the concrete runtime class, so an instance of
		 * a subclass looks up its own class rather than the parameter type.
		 */
		private void create(MessageSenderReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqMessageSender(context, desc, onlineHelpUrl);
		}
		private void create(MessageRecipientReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqMessageRecipient(context, desc, onlineHelpUrl);
		}
		private void create(MessageHeaderReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqMessageHeader(context, desc, onlineHelpUrl);
		}
		private void create(AttachNameReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqAttachName(context, desc, onlineHelpUrl);
		}
		private void create(AttachTypeReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqAttachType(context, desc, onlineHelpUrl);
		}
		private void create(AttachEncryptedReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqAttachEncrypted(context, desc, onlineHelpUrl);
		}
		private void create(ExternalScriptReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqExternalScript(context, desc, onlineHelpUrl);
		}
		private void create(AttachArchiveContentReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqAttachArchiveContent(context, desc, onlineHelpUrl);
		}
		private void create(MessageSizeReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqMessageSize(context, desc, onlineHelpUrl);
		}
		private void create(AttachSizeReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqAttachSize(context, desc, onlineHelpUrl);
		}
		private void create(AttachCountReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqAttachCount(context, desc, onlineHelpUrl);
		}
		private void create(MessageRecipientsCountReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqMessageRecipientsCount(context, desc, onlineHelpUrl);
		}
		private void create(MessageCountBasedOnSenderReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqMessageCountBasedOnSender(context, desc, onlineHelpUrl);
		}
		private void create(MessageCountBasedOnRecipientReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqMessageCountBasedOnRecipient(context, desc, onlineHelpUrl);
		}
		private void create(MessageKeywordSearchingReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqMessageKeywordSearching(context, desc, onlineHelpUrl);
		}
		/**
		 * A TimeRangeReqDesc gets a PanelReqTimeRangeEx; unlike the other overloads, the panel
		 * name does not simply mirror the descriptor name.
		 */
		private void create(TimeRangeReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqTimeRangeEx(context, desc, onlineHelpUrl);
		}
		private void create(MessageDirectionReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqMessageDirection(context, desc, onlineHelpUrl);
		}
		private void create(MessageTypeReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqMessageType(context, desc, onlineHelpUrl);
		}
		/**
		 * The all-messages panel is built from the help URL alone; neither the context nor the
		 * descriptor is passed to it.
		 */
		private void create(AllMessagesReqDesc desc) {
			OnlineHelpUrl onlineHelpUrl = onlineHelpUrlsPack.get(desc.getClass());
			result = new PanelReqAllMessages(onlineHelpUrl);
		}
	}
	/**
	 * The single shared instance that every dispatch runs against.
	 */
	private static Creator creator = new Creator();
	/**
	 * Output slot written by the chosen create overload. It is not cleared at the start of
	 * getPanel, so until an overload replaces it, it still holds the panel from the previous call
	 * (null before the first call).
	 */
	private static IDescPanel<IReqDesc> result = null;
	/**
	 * Set anew on each getPanel call and read by every create overload except the all-messages
	 * one.
	 */
	private static IContext context;
	/**
	 * Per-call lookup table from descriptor class to help URL, read by every create overload.
	 */
	private static OnlineHelpUrlsConditionsPack onlineHelpUrlsPack;
	public static IDescPanel<IReqDesc> getPanel(
		IContext context,
		IReqDesc req,
		OnlineHelpUrlsConditionsPack pack
	) throws Exception {
		// Both static fields are assigned before the dispatch because the create overloads read
		// them during invoke; reversing the order would hand panels a stale or null context and
		// pack.
		onlineHelpUrlsPack = pack;
		WizardPageReqFactory.context = context;
		// Overloads are looked up by the Creator class and the method name "create", so a new
		// descriptor type needs a create overload with exactly that name.
		MultiMethodEx multiMethod = MultiMethodEx.getMultiMethod(creator.getClass(), "create");
		// Runs the overload chosen for req against the shared creator; any exception it raises
		// propagates through getPanel's throws clause.
		multiMethod.invoke(creator, req);
		// Returns whatever the dispatched overload stored. For example, passing a
		// MessageSizeReqDesc yields a PanelReqMessageSize built with this call's context.
		return result;
	}
}
