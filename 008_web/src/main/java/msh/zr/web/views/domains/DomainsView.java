/*
 * A routed Vaadin view lists every domain summary in a grid, showing name, base DN, user and group
 * counts, and last sync time. Below the grid are a total count and a hint. The constructor lays
 * out the view, adds the columns and loads the data once through reload; a new view instance is
 * what brings fresh data. Clicking a row navigates to DomainDetailsView with that domain's id as
 * the domainId route parameter.
 */
package msh.zr.web.views.domains;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;

import jakarta.annotation.security.PermitAll;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DomainAttributesService;
import msh.zr.web.service.DomainSummary;
import msh.zr.web.views.MainLayout;

@Route(value = "domains", layout = MainLayout.class)
@PageTitle("Domains - MSH Zimbra Rules")
@PermitAll
public class DomainsView extends VerticalLayout {

    /**
     * The formatter gets the JVM's default zone, so the shown sync times follow the server's time
     * zone, not the browser's.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

    private final DomainAttributesService domainAttributesService;

    /**
     * The provider wraps this list directly; reload changes the list and then calls refreshAll so
     * the grid sees the change.
     */
    private final List<DomainSummary> items = new ArrayList<>();
    private final ListDataProvider<DomainSummary> dataProvider = new ListDataProvider<>(items);
    private final Grid<DomainSummary> wndGrid = new Grid<>();
    private final Span wndTotal = new Span();

    public DomainsView(DomainAttributesService domainAttributesService) {
        this.domainAttributesService = domainAttributesService;
        setSizeFull();

        wndTotal.addClassName("secondary-text");
        add(OnlineHelpLinks.header("Domains", ZrHelpPage.DOMAINS), wndGrid, wndTotal, buildHint());

        // The grid takes the spare height, so the total and the hint keep their natural size at
        // the bottom.
        expand(wndGrid);
        buildGrid();
        reload();
    }

    private Span buildHint() {
        Span hint = new Span(
                "Run a sync from Directory Service to discover or refresh domains.");
        hint.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        return hint;
    }

    private void buildGrid() {
        wndGrid.addColumn(DomainSummary::name).setHeader("Name").setAutoWidth(true);
        wndGrid.addColumn(DomainSummary::baseDn).setHeader("Base DN").setAutoWidth(true);
        // The two count columns have a fixed 100px width and flex grow 0, so they do not widen.
        wndGrid.addColumn(DomainSummary::userCount).setHeader("Users").setWidth("100px").setFlexGrow(0);
        wndGrid.addColumn(DomainSummary::groupCount).setHeader("Groups").setWidth("100px").setFlexGrow(0);
        wndGrid.addColumn(item -> {
            DomainSummary s = item;
            // A domain with no sync time shows "-" instead of a formatted date.
            return Objects.isNull(s.lastSyncedAt()) ? "-" : DATE_FORMAT.format(s.lastSyncedAt());
        })
                .setHeader("Last synced").setAutoWidth(true);
        wndGrid.setDataProvider(dataProvider);
        wndGrid.setSizeFull();
        wndGrid.addClassName("clickable-rows");
        wndGrid.addItemClickListener(event -> openDetails(event.getItem()));
    }

    private void openDetails(DomainSummary summary) {
        UI.getCurrent().navigate(msh.zr.web.views.domains.DomainDetailsView.class,
                new RouteParameters("domainId", summary.id()));
    }

    /**
     * Replaces the list contents rather than appending, so calling it again does not duplicate
     * rows. The total counts every item in the list, since this view has no filter.
     */
    private void reload() {
        items.clear();
        items.addAll(domainAttributesService.listSummaries());
        dataProvider.refreshAll();
        wndTotal.setText("Total: " + items.size());
    }
}
