package msh.zr.web.views.rulesprocessing;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.RouterLink;

import java.util.Optional;

import msh.app.lib.settings.RuleType;
import msh.zr.web.security.Roles;
import msh.zr.web.service.RulesProcessingService;
import msh.zr.web.views.NoticeStyle;

/**
 * The notice which warns about suspended rules processing, above a rules view.
 * <p>
 * Administrators get a link to the <b>Rules Processing</b> page, everyone else a plain advice.
 * Which role it is addressed at is decided once, when the notice is built, by {@link Roles}.
 */
public class RulesProcessingNotice extends Div {

    /**
     * The element id of this notice.
     */
    public static final String ID = "rules-processing-notice";

    /**
     * Leading space because it is appended straight after the warning text span.
     */
    static final String ADMINISTRATOR_HINT = " An administrator can switch it back on.";

    private final Span wndSpanText = new Span();

    public RulesProcessingNotice() {
        // The role is read once here; a later role change does not rebuild the link or the hint.
        this(Roles.isAdmin());
    }

    /**
     * @param admin <b>true</b> when the signed-in user is an administrator - they get a clickable
     *              link to the Rules Processing page, everyone else a plain advice.
     */
    RulesProcessingNotice(final boolean admin) {
        setId(ID);
        add(wndSpanText);

        if(admin) {
            // The leading space and trailing period join the link into the sentence that follows
            // the warning text.
            add(new Span(" See "), new RouterLink("Rules Processing", RulesProcessingView.class), new Span("."));
        } else {
            add(new Span(ADMINISTRATOR_HINT));
        }

        NoticeStyle.amber(this);
        // Hidden until a refresh finds a suspension.
        setVisible(false);
    }

    /**
     * Reads the switch of <b>the given</b> rule type and shows or hides the notice accordingly,
     * phrased for that kind of rule, or for the whole rules processing when that is off.
     *
     * @param service the service of the Rules Processing switches.
     * @param type    the kind of rule, which the view is over.
     */
    public void refresh(final RulesProcessingService service, final RuleType type) {
        // Optional.of requires a non-null service. The text exists only when this type is
        // suspended: with overall processing on, it names the type's lowercased display name; with
        // it off, it gives the global message instead.
        final Optional<String> text = Optional.of(service)
                .filter(s -> s.isSuspended(type))
                .map(RulesProcessingService::getConfig)
                .map(config -> config.isEnabled()
                        ? "Processing of %s is suspended.".formatted(type.getDisplayName().toLowerCase())
                        : "Rules processing is suspended - messages pass through unchanged.");
        show(text);
    }

    /**
     * Reads the service's overall warning and shows or hides the notice accordingly.
     *
     * @param service the service of the Rules Processing switches.
     */
    public void refresh(final RulesProcessingService service) {
        // Adds the closing period to the service's warning; no warning hides the notice.
        show(service.warning().map(warning -> warning + "."));
    }

    public String getText() {
        return wndSpanText.getText();
    }

    private void show(final Optional<String> text) {
        // While hidden the span holds "", so getText() returns an empty string rather than stale
        // text.
        wndSpanText.setText(text.orElse(""));
        setVisible(text.isPresent());
    }
}
