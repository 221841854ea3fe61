package msh.app.lib.req;

import jakarta.mail.internet.MimeUtility;

import java.io.UnsupportedEncodingException;
import java.util.List;

import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.req.desc.iface.IMessageHeaderReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

/**
 * Requirement on a header: the headers whose names match the name by the pattern type are there
 * or not, or one of them has the value by the pattern type, or none has it. Names and values are
 * matched whole, ignoring case.
 */
public class MessageHeaderReq extends ReqBase<IMessageHeaderReqDesc> {

    private final Message message;

    public MessageHeaderReq(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(IMessageHeaderReqDesc desc) {
        info("Message header requirement.");
        try {
            List<MimeHeader> headers = message.getHeaderCollection().stream()
                    .filter(header -> RegexHelper.matchWithStartEnd(desc.getSearchPattern(), header.getName(), desc.getName()))
                    .toList();
            info("Headers named [%s] using %s pattern: %d", desc.getName(), desc.getSearchPattern(), headers.size());
            boolean withValue = headers.stream()
                    .anyMatch(header -> RegexHelper.matchWithStartEnd(desc.getSearchPattern(),
                            readable(header.getValue()), desc.getValue()));
            boolean matched = switch (desc.getType()) {
                case present -> !headers.isEmpty();
                case notPresent -> headers.isEmpty();
                case withValue -> withValue;
                case withoutValue -> !withValue;
            };
            info(matched ? "Match." : "Not match.");
            return matched;
        } catch (Exception ex) {
            exception(ex);
            info("Not match.");
            return false;
        }
    }

    /**
     * The value unfolded onto one line, with its encoded words decoded.
     */
    private static String readable(String value) {
        String unfolded = MimeUtility.unfold(String.valueOf(value)).trim();
        try {
            return MimeUtility.decodeText(unfolded);
        } catch (UnsupportedEncodingException e) {
            return unfolded;
        }
    }
}
