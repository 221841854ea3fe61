/*
 * Classifies a message as new, reply or forward from its subject prefix and In-Reply-To header,
 * and as encrypted or signed from its MIME message, then tests that classification against the
 * requested message type. A reply needs both a "re:" subject prefix and a non-blank In-Reply-To
 * header; a forward needs only a "fw:" or "fwd:" prefix; any other message counts as new. On a
 * match, an entry keyed by MessageTypeReqDesc goes into the context's MultiRecipientsMapDesc when
 * one is present.
 */
package msh.app.lib.req;

import static java.lang.Boolean.FALSE;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;
import static msh.lib.base.helpers.StringHelper.empty;

import jakarta.mail.internet.MimeMessage;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.helpers.MimeProtectionHelper;
import msh.app.lib.req.desc.MessageTypeReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;

import org.apache.commons.lang3.StringUtils;

public class MessageTypeReq extends ReqBase<MessageTypeReqDesc> {

    public static final String SUBJECT_BEGIN_WITH_FWD = "Fwd:";
    public static final String SUBJECT_BEGIN_WITH_FW = "Fw:";
    public static final String SUBJECT_BEGIN_WITH_RE = "Re:";
    private final IContext context;
    private final Message message;

    public MessageTypeReq(IContext context, Message message) {
        super(context);
        this.context = context;
        this.message = message;
    }
    
    /**
     * Builds log text only. Reply takes precedence over forward in the label, so a forward that is
     * encrypted but not signed reads "Forward, Encrypted".
     */
    private static String getMessageIsText(boolean messageIsReply, boolean messageIsForward, boolean encrypted, boolean signed) {
        String forwardOrNew = messageIsForward ? "Forward" : "New";
        return Stream.of(
                of(messageIsReply ? "Reply" : forwardOrNew),
                of("Encrypted").filter(text -> encrypted),
                of("Signed").filter(text -> signed))
                .flatMap(Optional::stream)
                .collect(Collectors.joining(", "));
    }

    @Override
    public boolean proceed(MessageTypeReqDesc desc) {
        info("Message Type requirement.");
        info("Trying to match '%s'...", desc.getMessageType().toString());
        
        // A null subject becomes empty, so no prefix matches and the message counts as new.
        // Lowercasing lets "RE:" or "FWD:" match the lowercased prefixes.
        String subjectInLowerCase = ofNullable(message.getSubject()).orElse("").toLowerCase();
        boolean messageIsReply = isMessageReply(subjectInLowerCase);
        boolean messageIsForward = isMessageForward(subjectInLowerCase);
        // A subject starting with "Re:" but with no In-Reply-To header is neither a reply nor a
        // forward, so it counts as new.
        boolean messageIsNew = !messageIsReply && !messageIsForward;
        
        // Without a MIME message, both encrypted and signed default to false.
        Optional<MimeMessage> mimeMessage = ofNullable(message.getMimeMessage());
        Boolean encrypted = mimeMessage.map(MimeProtectionHelper::isEncrypted).orElse(FALSE);
        Boolean signed = mimeMessage.map(MimeProtectionHelper::isSigned).orElse(FALSE);
        
        // The switch has no default, so any new message type constant needs a branch here.
        boolean messageMatched = switch(desc.getMessageType()) {
            case NEW -> messageIsNew;
            case REPLY -> messageIsReply;
            case FORWARD -> messageIsForward;
            case REPLY_OR_FORWARD -> messageIsReply || messageIsForward;
            case ENCRYPTED -> encrypted;
            case SIGNED -> signed;
        }; 
        info("Message is: '%s'", getMessageIsText(messageIsReply, messageIsForward, encrypted, signed));
        info(messageMatched ? "Match." : "Not match.");
        
        addRecipientsMapEntry(messageMatched);
        return messageMatched;
    }
    
    private boolean isMessageForward(String subjectInLowerCase) {
        boolean subjectMatchFWD = subjectInLowerCase.startsWith(SUBJECT_BEGIN_WITH_FWD.toLowerCase());
        boolean subjectMatchFW = subjectInLowerCase.startsWith(SUBJECT_BEGIN_WITH_FW.toLowerCase());
        // A forward needs a "fw:" or "fwd:" subject prefix; forwards usually carry no In-Reply-To
        // header. Both prefixes are needed because "fwd:" does not start with "fw:".
        return subjectMatchFW || subjectMatchFWD;    
    }
    
    /**
     * Both tests must pass. A missing header maps to an empty string, which counts as blank, so
     * the method returns false.
     */
    private boolean isMessageReply(String subjectInLowerCase) {
        boolean subjectMatch = subjectInLowerCase.startsWith(SUBJECT_BEGIN_WITH_RE.toLowerCase());
        boolean headerMatch = StringUtils.isNoneBlank(message.getOneHeader(Header.IN_REPLY_TO)
                .map(MimeHeader::getValue).orElse(StringHelper.empty()));
        return subjectMatch && headerMatch;
    }
    
    /**
     * The key is the descriptor class and the value is StringHelper.empty(). Nothing is added on a
     * non-match or when the context has no map.
     */
    private void addRecipientsMapEntry(boolean requirementMatched) {
        if (requirementMatched) {
            ofNullable(context.get(MultiRecipientsMapDesc.class))
                .map(MultiRecipientsMapDesc.class::cast)
                .ifPresent(map -> map.put(MessageTypeReqDesc.class, empty()));
        }
    }
}
