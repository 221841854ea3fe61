package msh.app.lib.templates;

import lombok.experimental.UtilityClass;

/**
 * Shared wording for the "this HTML preview is not a faithful render of the final mail"
 * caution, kept as one source of truth.
 */
@UtilityClass
public class HtmlPreviewNotice {

    /** Short label of the caution. */
    public static final String LABEL = "Preview only";

    /** Tooltip/explanation text for the same caution, full sentence. */
    public static final String TOOLTIP = "Mail clients render Html differently (fonts, spacing, images, "
            + "dark mode), so the message can look different in Zimbra, Outlook, Gmail or on a phone. "
            + "Send a real test message to check the final look.";

}
