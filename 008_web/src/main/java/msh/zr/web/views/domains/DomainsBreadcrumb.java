/*
 * Builds the "Domains / domain / current page" breadcrumb row for pages below a domain, and
 * resolves the label used for the domain link. It has only static helpers. The middle link routes
 * back to DomainDetailsView with the given domainId.
 */
package msh.zr.web.views.domains;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.router.RouteParameters;
import com.vaadin.flow.router.RouterLink;

import msh.zr.web.service.DomainAttributesService;

final class DomainsBreadcrumb {

    /**
     * A private constructor, so the class is never instantiated.
     */
    private DomainsBreadcrumb() {
    }

    /**
     * Uses the summary's name when it is non-null and non-blank, otherwise the summary's id. If no
     * summary is found, it returns the domainId passed in.
     */
    static String domainName(DomainAttributesService domains, String domainId) {
        return domains.findSummary(domainId)
                .map(s -> s.name() != null && !s.name().isBlank() ? s.name() : s.id())
                .orElse(domainId);
    }

    static HorizontalLayout build(String domainId, String domainName, String current) {
        RouterLink domainsLink = new RouterLink("Domains", DomainsView.class);
        RouterLink domainLink = new RouterLink(domainName, DomainDetailsView.class,
                new RouteParameters("domainId", domainId));
        Span crumb = new Span(current);
        crumb.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");

        // Calls separator twice to get two distinct Span objects, because a Vaadin component can
        // have only one parent.
        HorizontalLayout header = new HorizontalLayout(
                domainsLink, separator(), domainLink, separator(), crumb);
        header.setAlignItems(FlexComponent.Alignment.CENTER);
        header.setSpacing(true);
        header.setPadding(true);
        return header;
    }

    private static Span separator() {
        Span sep = new Span("/");
        sep.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        return sep;
    }
}
