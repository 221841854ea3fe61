/*
 * Places a bottom disclaimer: for HTML before the trailing closing body and html tags, for plain
 * text at the very end.
 */
package msh.app.lib;

import msh.app.lib.iface.ITemplatePositionFinder;
import msh.app.lib.templates.ContentFormatType;

public class DisclaimerBottomPositionFinder implements ITemplatePositionFinder {

    @Override
    public int proceed(String body, ContentFormatType format ) {
        return switch (format) {
            case HTML -> HtmlContentBounds.contentEnd(body);
            case TEXT ->body.length();
        };
    }
}
