package msh.zr.web.help;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.AnchorTarget;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.server.VaadinService;

import java.util.Objects;
import java.util.Optional;

import lombok.Setter;
import lombok.experimental.UtilityClass;

import msh.lib.base.VersionInfo;
import msh.zr.core.ZrApp;

/**
 * Builds links to the matching page of the online documentation.
 *
 * <p>URLs are built against the <em>docs version</em> of the running application
 * ({@link VersionInfo#docsVersion(String)}).
 *
 * <p>Base-url selection, highest priority first:
 * <ol>
 *   <li>the {@code msh.zr.help.base.url} property, if set (empty means not set)
 *   <li>the current Vaadin run mode, read from
 *       {@link com.vaadin.flow.server.DeploymentConfiguration#isProductionMode()}
 *   <li>otherwise the {@code vaadin.productionMode} property
 * </ol>
 */
@UtilityClass
public class OnlineHelpLinks {

    public static final String PRODUCTION_BASE_URL = "https://www.help.example";

    public static final String DEVELOPMENT_BASE_URL = "http://localhost:3000";

    private static final String DOCS_PREFIX = "docs";

    private static final String HELP_CLASS_NAME = "online-help";

    /**
     * Null or blank means no override. See baseUrl().
     */
    @Setter
    private static String baseUrlOverride;

    /**
     * Read only when no VaadinService is current.
     */
    @Setter
    private static boolean productionModeFallback;

    public static String url(ZrHelpPage page) {
        String url = url(page.getPath());
        // The anchor goes after the trailing slash and has no '#' of its own: "<base>/docs/<docs
        // version>/admin-panel/servers/#add-server".
        return Objects.isNull(page.getAnchor()) ? url : url + '#' + page.getAnchor();
    }

    public static String url(ZrRuleDocs rule, ZrRulePage page) {
        // For example, POLICY with CONDITIONS gives the path "rules/policy-rules/conditions".
        return url(rule.getPath() + '/' + page.getPath());
    }

    private static String url(String path) {
        // Every path gets a trailing slash. INTRO becomes "<base>/docs/<docs version>/intro/".
        // Paths must not start or end with '/', or the slash is doubled.
        return "%s/%s/%s/%s/".formatted(
                baseUrl(), DOCS_PREFIX, VersionInfo.docsVersion(ZrApp.version()), path
        );
    }

    /**
     * The question-mark component opening the given help page: an anchor styled as a
     * tertiary icon button, opening in a new tab.
     */
    public static Component button(ZrHelpPage page) {
        return buttonTo(url(page));
    }

    /**
     * The anchor wraps the button and handles navigation, since the button has no click listener.
     * The aria label is needed because the button shows only an icon.
     */
    private static Component buttonTo(String url) {
        Button wndButtonHelp = new Button(VaadinIcon.QUESTION_CIRCLE_O.create());
        wndButtonHelp.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        wndButtonHelp.setAriaLabel("Help");
        Tooltip.forComponent(wndButtonHelp).setText("Help");

        Anchor wndAnchorHelp = new Anchor(url);
        wndAnchorHelp.setTarget(AnchorTarget.BLANK);
        wndAnchorHelp.addClassName(HELP_CLASS_NAME);
        wndAnchorHelp.add(wndButtonHelp);

        return wndAnchorHelp;
    }

    /**
     * Creates a screen/section header — the title on the left, the help button on the
     * right.
     */
    public static HorizontalLayout header(String title, ZrHelpPage page) {
        return header(new H2(title), page);
    }

    public static HorizontalLayout header(Component wndTitle, ZrHelpPage page) {
        HorizontalLayout wndHeader = new HorizontalLayout(wndTitle, button(page));
        wndHeader.setWidthFull();
        wndHeader.setPadding(false);
        /* Title and help button end up on opposite sides, vertically centered. */
        wndHeader.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        wndHeader.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        return wndHeader;
    }

    /**
     * Adds the help button to the footer of the given dialog, on the leading side.
     */
    public static void addToDialog(Dialog wndDialog, ZrHelpPage page) {
        addToDialog(wndDialog, buttonTo(url(page)));
    }

    public static void addToDialog(Dialog wndDialog, ZrRuleDocs rule, ZrRulePage page) {
        addToDialog(wndDialog, buttonTo(url(rule, page)));
    }

    private static void addToDialog(Dialog wndDialog, Component wndHelp) {
        /* Pushes the help button to the leading side, away from the other footer buttons. */
        wndHelp.getStyle().set("margin-inline-end", "auto");
        // Adding it first keeps it leading. The auto margin pushes the other footer buttons to the
        // trailing side.
        wndDialog.getFooter().addComponentAsFirst(wndHelp);
    }

    private static String baseUrl() {
        // The null check covers calls made before OnlineHelpConfig has run. A blank value counts
        // as not set.
        if (Objects.nonNull(baseUrlOverride) && !baseUrlOverride.isBlank()) {
            // Only one trailing slash is removed, so "x//" still yields a doubled slash in the
            // URL.
            return stripTrailingSlash(baseUrlOverride);
        }
        return isProductionMode() ? PRODUCTION_BASE_URL : DEVELOPMENT_BASE_URL;
    }

    private static boolean isProductionMode() {
        // getCurrent() is null on threads that Vaadin does not manage, so the property-based
        // fallback applies there.
        return Optional.ofNullable(VaadinService.getCurrent())
                .map(vaadinService -> vaadinService.getDeploymentConfiguration().isProductionMode())
                .orElse(productionModeFallback);
    }

    private static String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

}
