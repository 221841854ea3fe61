/*
 * Finds the offset in a message body where a signature should be placed. It uses the earliest
 * match among the configured patterns for the format; for HTML with no match it uses the end of
 * the HTML content, and otherwise the body length. Settings are read from the context once, at
 * construction. Trace lines go to the context's processing trace if one is registered.
 */
package msh.app.lib;

import java.util.List;

import msh.app.lib.iface.ISignatureSettings;
import msh.app.lib.iface.ITemplatePositionFinder;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

public class SignaturePositionFinder implements ITemplatePositionFinder {

    private ISignatureSettings settings;
    private IContext context;

    public SignaturePositionFinder(IContext context) {
        this.context = context;
        this.settings = context.get(ISignatureSettings.class);
        // The constructor fails here, so proceed can rely on settings being present.
        if (this.settings == null) {
            throw new UnsupportedOperationException("[INTERNAL ERROR] Provide valid ISignatureSettings implementation.");
        }
    }

    @Override
    public int proceed(String body, ContentFormatType format) {
        info("Searching reply separator [%s]...", format.toString());
        List<String> items = null;
        // Only HTML uses the HTML patterns; every other format uses the plain ones.
        switch (format) {
            case HTML:
                items = settings.getHtmlItems();
                break;
            default:
                items = settings.getPlainItems();
                break;
        }

        // body.length() stands for "not found". Example: matches at 120 and 80 give 80.
        int indexOfSignaturePlacement = body.length();
        for (var searchingPattern : items) {
            info("Trying to find reply separator using: %s", searchingPattern);
            int currentPosition = RegexHelper.search(body, searchingPattern);
            if (currentPosition != -1) {
                info("Reply separator found at: %d", currentPosition);
                if (currentPosition < indexOfSignaturePlacement) {
                    indexOfSignaturePlacement = currentPosition;
                }
            }
        }

        // HTML with no match falls back to HtmlContentBounds.contentEnd instead of the raw end of
        // the body.
        if (format == ContentFormatType.HTML && indexOfSignaturePlacement == body.length()) {
            indexOfSignaturePlacement = HtmlContentBounds.contentEnd(body);
            info("Reply separator not found, using end of html content: %d", indexOfSignaturePlacement);
        }

        // This also logs when the HTML fallback itself returned body.length().
        if (indexOfSignaturePlacement == body.length()) {
            info("Reply separator not found, using end of whole message body: %d", indexOfSignaturePlacement);
        }

        return indexOfSignaturePlacement;
    }

    protected void info(String format, Object... arguments) {
        // The trace is looked up on every call. When none is registered, the message is dropped.
        IMessageProcessingTrace logger = context.get(IMessageProcessingTrace.class);
        if (logger == null) {
            return;
        }
        logger.info(String.format(format, arguments));
    }
}
