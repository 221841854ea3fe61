/*
 * Places a top disclaimer: for HTML just after the first opening tag that HtmlContentBounds finds,
 * for plain text at offset 0.
 */
package msh.app.lib;

import msh.app.lib.iface.ITemplatePositionFinder;
import msh.app.lib.templates.ContentFormatType;

public class DisclaimerTopPositionFinder implements ITemplatePositionFinder {

    @Override
    public int proceed(String body, ContentFormatType format ) {
        return switch (format) {
            case HTML -> HtmlContentBounds.contentStart(body);
            case TEXT -> 0;
        };
    }

    @Override
    public boolean insertsAtTop() {
        return true;
    }
}
