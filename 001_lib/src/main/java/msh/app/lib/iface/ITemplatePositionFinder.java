/*
 * Contract that maps content and its format type to an int position, plus a flag for inserting at
 * the top that defaults to false.
 */
package msh.app.lib.iface;

import msh.app.lib.templates.ContentFormatType;

public interface ITemplatePositionFinder {

    int proceed(String content, ContentFormatType contentFormat);

    default boolean insertsAtTop() {
        return false;
    }

}
