/*
 * The dashboard page, at the empty route inside MainLayout, stacks a help heading, three notices
 * about servers and rules processing, and a wrapping row of clickable count cards. The constructor
 * builds this fixed layout once. beforeEnter calls refresh on each navigation into the view, which
 * feeds the notices fresh values from the services and rebuilds all cards from a new
 * DashboardSummary. Each card navigates to its list view when clicked, and the application-users
 * card appears only for admins.
 */
package msh.zr.web.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.spring.security.AuthenticationContext;

import jakarta.annotation.security.PermitAll;

import java.util.Objects;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.security.Roles;
import msh.zr.web.service.DashboardService;
import msh.zr.web.service.DashboardSummary;
import msh.zr.web.service.RulesProcessingService;
import msh.zr.web.service.ServersService;
import msh.zr.web.views.accesscontrol.AccessControlView;
import msh.zr.web.views.autoresponderrules.AutoresponderRulesView;
import msh.zr.web.views.disclaimerrules.DisclaimerRulesView;
import msh.zr.web.views.domains.DomainsView;
import msh.zr.web.views.policyrules.PolicyRulesView;
import msh.zr.web.views.rulesprocessing.RulesProcessingNotice;
import msh.zr.web.views.servers.NoServerNotice;
import msh.zr.web.views.servers.SharedCountsNotice;
import msh.zr.web.views.signaturerules.SignatureRulesView;
import msh.zr.web.views.templates.TemplatesView;

/**
 * The empty route value makes this the root page, and PermitAll opens it to any signed-in user, so
 * the admin-only card is gated inside refresh rather than by the route.
 */
@Route(value = "", layout = MainLayout.class)
@PageTitle("Dashboard - MSH Zimbra Rules")
@PermitAll
public class DashboardView extends VerticalLayout implements BeforeEnterObserver
{
    private final DashboardService dashboardService;

    /**
     * Consulted on every refresh to decide whether the application-users card is added.
     */
    private final transient AuthenticationContext authContext;

    private final transient RulesProcessingService rulesProcessingService;

    private final transient ServersService serversService;

    /** Notice shown depending on whether any server is configured. */
    private final NoServerNotice wndNoticeNoServer = NoServerNotice.forDashboard();

    /** Notice listing the servers that do not share counts. */
    private final SharedCountsNotice wndNoticeSharedCounts = new SharedCountsNotice();

    /** Notice about the state of rules processing. */
    private final RulesProcessingNotice wndNoticeRulesProcessing = new RulesProcessingNotice();

    /**
     * Holds the cards; wrapping lets them flow onto further rows when the window is narrower than
     * their combined fixed widths.
     */
    private final FlexLayout wndCards = new FlexLayout();

    public DashboardView(DashboardService dashboardService,
                         AuthenticationContext authContext,
                         RulesProcessingService rulesProcessingService,
                         ServersService serversService)
    {
        this.dashboardService = dashboardService;
        this.authContext = authContext;
        this.rulesProcessingService = rulesProcessingService;
        this.serversService = serversService;

        setSizeFull();

        wndCards.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        wndCards.setWidthFull();
        wndCards.getStyle().set("gap", "1rem");

        // The view's own heading with the help button for this page.
        add(
                OnlineHelpLinks.header("Dashboard", ZrHelpPage.DASHBOARD),
                wndNoticeNoServer,
                wndNoticeSharedCounts,
                wndNoticeRulesProcessing,
                wndCards
           );
    }

    /**
     * Refreshing here rather than in the constructor keeps the counts and notices current each
     * time the user comes back to the page.
     */
    @Override
    public void beforeEnter(BeforeEnterEvent event)
    {
        refresh();
    }

    private void refresh()
    {
        // Each notice decides its own visibility and text from the value it is given; the view
        // only supplies the current server and processing state.
        wndNoticeNoServer.refresh(serversService.hasServers());

        wndNoticeSharedCounts.refresh(serversService.serversNotSharingCounts());

        wndNoticeRulesProcessing.refresh(rulesProcessingService);

        // Clearing first matters because refresh runs on every entry; without it each visit would
        // append another full set of cards.
        wndCards.removeAll();
        DashboardSummary summary = dashboardService.getSummary();

        // The four rule cards carry an active/inactive line, while the other cards pass null and
        // show just label and count; both directory cards lead to the domains view, like the
        // Domains card.
        wndCards.add(
                card("Policy rules", summary.policyRules(),
                        activeSub(summary.policyRulesActive(), summary.policyRules()),
                        PolicyRulesView.class),
                card("Signature rules", summary.signatureRules(),
                        activeSub(summary.signatureRulesActive(), summary.signatureRules()),
                        SignatureRulesView.class),
                card("Disclaimer rules", summary.disclaimerRules(),
                        activeSub(summary.disclaimerRulesActive(), summary.disclaimerRules()),
                        DisclaimerRulesView.class),
                card("Autoresponder rules", summary.autoresponderRules(),
                        activeSub(summary.autoresponderRulesActive(), summary.autoresponderRules()),
                        AutoresponderRulesView.class),
                card("Templates", summary.templates(), null, TemplatesView.class),
                card("Domains", summary.domains(), null, DomainsView.class),
                card("Directory users", summary.directoryUsers(), null, DomainsView.class),
                card("Directory groups", summary.directoryGroups(), null, DomainsView.class)
                 );

        // Added after the shared cards, so for admins it always ends the row and for everyone else
        // the row ends at Directory groups.
        if (isAdmin())
            wndCards.add(card("Application users", summary.applicationUsers(), null, AccessControlView.class));
    }

    private boolean isAdmin()
    {
        return Roles.isAdmin(authContext);
    }

    /**
     * Inactive is derived as total minus active: 7 rules with 5 active gives "5 active, 2
     * inactive".
     */
    private String activeSub(int active, int total)
    {
        return "%d active, %d inactive".formatted(active, total - active);
    }

    /*
        A card you can click: the whole card navigates to {@code target}.
     */
    private Component card(String label, int value, String sub, Class<? extends Component> target)
    {
        Span wndLabel = new Span(label);
        wndLabel.getStyle()
                .set("color", "var(--vaadin-text-color-secondary, #6b6b76)")
                .set("font-size", "var(--aura-font-size-s, 13px)")
                .set("font-weight", "500")
                .set("text-transform", "uppercase")
                .set("letter-spacing", "0.04em");

        Span wndValue = new Span(String.valueOf(value));
        wndValue.getStyle()
                .set("font-size", "2.5rem")
                .set("font-weight", "600")
                .set("line-height", "1.1");

        VerticalLayout card = new VerticalLayout(wndLabel, wndValue);
        card.setPadding(false);
        card.setSpacing(false);
        card.setWidth("220px");
        card.setMinHeight("128px");
        card.getStyle()
                .set("padding", "1.25rem")
                .set("gap", "0.5rem")
                .set("border", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)")
                .set("border-radius", "var(--vaadin-radius-l, 12px)")
                .set("box-shadow", "var(--aura-shadow-xs, 0 1px 2px rgba(0, 0, 0, 0.05))")
                .set("cursor", "pointer");

        // A null sub means the card has no active split, so no third line is added.
        if (Objects.nonNull(sub))
        {
            Span wndSub = new Span(sub);
            wndSub.getStyle()
                  .set("font-size", "var(--aura-font-size-s, 13px)")
                  .set("color", "var(--vaadin-text-color-secondary, #6b6b76)");

            card.add(wndSub);
        }

        // A VerticalLayout has no link behaviour, so a DOM click listener on the whole card
        // navigates through the current UI; the pointer cursor set above signals that it is
        // clickable.
        card.getElement().addEventListener("click", e -> UI.getCurrent().navigate(target));

        return card;
    }
}
