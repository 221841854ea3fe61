/*
 * Collects the distinct header names that match the descriptor's pattern under its search type,
 * then removes each name from the shared message. proceed returns false when nothing matches or an
 * exception is logged, and true otherwise.
 */
package msh.app.lib.action;

import java.util.List;

import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.action.desc.HeaderRemoveActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

/**
 * The "Remove Headers" action: removes every header whose whole name matches the pattern, ignoring
 * case, so "X-Spam-*" removes X-Spam-Status and X-Spam-Score.
 */
public class HeaderRemoveAction extends ActionBase<HeaderRemoveActionDesc> {

    private final Message message;

    public HeaderRemoveAction(IContext context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public boolean proceed(HeaderRemoveActionDesc desc) {
        try {
            // The header list is read in full before any removal. distinct keeps each name once,
            // so a name that appears on several headers gets a single removeHeader call.
            List<String> names = message.getHeaderCollection().stream()
                .map(MimeHeader::getName)
                .filter(name -> RegexHelper.matchWithStartEnd(desc.getSearchPatternType(), name, desc.getName()))
                .distinct()
                .toList();
            if (names.isEmpty()) {
                info("No header matches %s.", desc.getName());
                return false;
            }
            names.forEach(name -> {
                info("Removing header %s.", name);
                message.removeHeader(name);
            });
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }
}
