/*
 * A routed Vaadin view shows one domain, picked by the domainId route parameter, as two tabs: its
 * users and its groups, each in a searchable grid. The constructor builds the breadcrumb, the help
 * header and the tabs, then adds the grid columns; this works because the grids already exist as
 * fields when the tab panes take them. On each navigation, beforeEnter looks up the domain summary
 * and refills the two lists behind the grids. Typing in a search box sets a case-insensitive
 * filter on that list's data provider. Clicking a row opens the user or group detail view, using
 * the domainId stored by beforeEnter.
 */
package msh.zr.web.views.domains;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;
import com.vaadin.flow.router.RouterLink;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.UserAttributes;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DomainAttributesService;
import msh.zr.web.service.DomainSummary;
import msh.zr.web.service.GroupAttributesService;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.MainLayout;

@Route(value = "domains/:domainId", layout = MainLayout.class)
@PageTitle("Domain - MSH Zimbra Rules")
@PermitAll
public class DomainDetailsView extends VerticalLayout implements BeforeEnterObserver {

    /**
     * Used only by beforeEnter: one service for the summary, and one each for the user and group
     * lists.
     */
    private final DomainAttributesService domainAttributesService;
    private final UserAttributesService userAttributesService;
    private final GroupAttributesService groupAttributesService;

    /**
     * The same H2 is handed to the help header in the constructor, so setting its text in
     * beforeEnter updates the shown title.
     */
    private final H2 wndTitle = new H2();
    private final Span wndBreadcrumbCurrent = new Span();

    /**
     * The provider wraps this list itself, so clearing and refilling it followed by refreshAll is
     * how the grid gets new rows; a search filter applies on top of whatever the list holds.
     */
    private final List<UserAttributes> users = new ArrayList<>();
    private final ListDataProvider<UserAttributes> usersDataProvider = new ListDataProvider<>(users);
    private final Grid<UserAttributes> wndGridUsers = new Grid<>();
    private final TextField wndUsersSearch = new TextField();

    private final List<GroupAttributes> groups = new ArrayList<>();
    private final ListDataProvider<GroupAttributes> groupsDataProvider = new ListDataProvider<>(groups);
    private final Grid<GroupAttributes> wndGridGroups = new Grid<>();
    private final TextField wndGroupsSearch = new TextField();

    /**
     * Stays empty until beforeEnter runs, and is then read by openUser and openGroup to build the
     * child routes.
     */
    private String domainId = "";

    public DomainDetailsView(
            DomainAttributesService domainAttributesService,
            UserAttributesService userAttributesService,
            GroupAttributesService groupAttributesService) {
        this.domainAttributesService = domainAttributesService;
        this.userAttributesService = userAttributesService;
        this.groupAttributesService = groupAttributesService;

        setSizeFull();
        add(buildHeader(), OnlineHelpLinks.header(wndTitle, ZrHelpPage.DOMAINS), buildTabs());
        buildUsersGrid();
        buildGroupsGrid();
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // A missing route parameter becomes an empty id, and whether any summary matches it is up
        // to the service.
        domainId = event.getRouteParameters().get("domainId").orElse("");
        DomainSummary summary = domainAttributesService.findSummary(domainId).orElse(null);
        // An unknown domain clears both lists and refreshes, so rows loaded earlier into this view
        // do not stay on screen under the "not found" title.
        if (Objects.isNull(summary)) {
            wndBreadcrumbCurrent.setText("Domain not found");
            wndTitle.setText("Domain not found");
            users.clear();
            groups.clear();
            usersDataProvider.refreshAll();
            groupsDataProvider.refreshAll();
            return;
        }
        // The breadcrumb falls back to the id when the name is blank; for example, name "" and id
        // "d7" show "d7". The title always uses the name.
        wndBreadcrumbCurrent.setText(summary.name().isBlank() ? summary.id() : summary.name());
        // For example, name "corp.local" with 12 users and 3 groups gives "corp.local  -  12
        // user(s), 3 group(s)".
        wndTitle.setText(summary.name() + "  -  " + summary.userCount()
                + " user(s), " + summary.groupCount() + " group(s)");
        users.clear();
        users.addAll(userAttributesService.listByDomainId(domainId));
        usersDataProvider.refreshAll();
        groups.clear();
        groups.addAll(groupAttributesService.listByDomainId(domainId));
        groupsDataProvider.refreshAll();
    }

    private HorizontalLayout buildHeader() {
        RouterLink wndDomainsLink = new RouterLink("Domains", DomainsView.class);
        Span wndSeparator = new Span("/");
        wndSeparator.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        wndBreadcrumbCurrent.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        HorizontalLayout header = new HorizontalLayout(wndDomainsLink, wndSeparator, wndBreadcrumbCurrent);
        header.setAlignItems(Alignment.CENTER);
        header.setSpacing(true);
        header.setPadding(true);
        return header;
    }

    private TabSheet buildTabs() {
        TabSheet tabs = new TabSheet();
        tabs.setWidthFull();
        tabs.setHeightFull();
        tabs.add("Users", buildUsersPane());
        tabs.add("Groups", buildGroupsPane());
        return tabs;
    }

    private VerticalLayout buildUsersPane() {
        wndUsersSearch.setPlaceholder("Search by email, name...");
        wndUsersSearch.setClearButtonVisible(true);
        wndUsersSearch.setWidthFull();
        // LAZY mode fires the value change only after typing pauses, so the filter is not rebuilt
        // on every keystroke.
        wndUsersSearch.setValueChangeMode(com.vaadin.flow.data.value.ValueChangeMode.LAZY);
        wndUsersSearch.addValueChangeListener(event -> applyUsersFilter(event.getValue()));

        VerticalLayout pane = new VerticalLayout(wndUsersSearch, wndGridUsers);
        pane.setSizeFull();
        pane.setPadding(false);
        pane.setSpacing(false);
        // The grid takes all height left under the search field.
        pane.expand(wndGridUsers);
        return pane;
    }

    private VerticalLayout buildGroupsPane() {
        wndGroupsSearch.setPlaceholder("Search by email, name...");
        wndGroupsSearch.setClearButtonVisible(true);
        wndGroupsSearch.setWidthFull();
        wndGroupsSearch.setValueChangeMode(com.vaadin.flow.data.value.ValueChangeMode.LAZY);
        wndGroupsSearch.addValueChangeListener(event -> applyGroupsFilter(event.getValue()));

        VerticalLayout pane = new VerticalLayout(wndGroupsSearch, wndGridGroups);
        pane.setSizeFull();
        pane.setPadding(false);
        pane.setSpacing(false);
        pane.expand(wndGridGroups);
        return pane;
    }

    private void buildUsersGrid() {
        wndGridUsers.addColumn(item -> item.email()).setHeader("Email").setAutoWidth(true);
        // Shows the value from userLabel, but the search filter checks displayName, firstName and
        // lastName one by one instead.
        wndGridUsers.addColumn(item -> userLabel(item)).setHeader("Display name").setAutoWidth(true);
        wndGridUsers.addColumn(item -> item.jobTitle()).setHeader("Job title").setAutoWidth(true);
        wndGridUsers.addColumn(item -> item.department()).setHeader("Department").setAutoWidth(true);
        wndGridUsers.setDataProvider(usersDataProvider);
        wndGridUsers.setSizeFull();
        wndGridUsers.addClassName("clickable-rows");
        // The clicked item goes to openUser, which needs beforeEnter to have set domainId first.
        wndGridUsers.addItemClickListener(event -> openUser(event.getItem()));
    }

    private void openUser(UserAttributes user) {
        // Map.of throws on a null value, so a user whose id is null cannot be opened this way.
        UI.getCurrent().navigate(UserDetailsView.class,
                new RouteParameters(Map.of("domainId", domainId, "userId", user.id())));
    }

    private void buildGroupsGrid() {
        wndGridGroups.addColumn(item -> item.email()).setHeader("Email").setAutoWidth(true);
        wndGridGroups.addColumn(item -> item.name()).setHeader("Name").setAutoWidth(true);
        // A null member list counts as 0. The fixed 120px width with flex grow 0 keeps this column
        // from stretching.
        wndGridGroups.addColumn(item -> Objects.isNull(item.memberIds()) ? 0 : item.memberIds().size())
                .setHeader("Members").setWidth("120px").setFlexGrow(0);
        wndGridGroups.setDataProvider(groupsDataProvider);
        wndGridGroups.setSizeFull();
        wndGridGroups.addClassName("clickable-rows");
        wndGridGroups.addItemClickListener(event -> openGroup(event.getItem()));
    }

    private void openGroup(GroupAttributes group) {
        UI.getCurrent().navigate(msh.zr.web.views.domains.GroupDetailsView.class,
                new RouteParameters(Map.of("domainId", domainId, "groupId", group.id())));
    }

    /**
     * A null or blank query removes the filter and shows every loaded user. Otherwise the query is
     * lowercased once with the root locale, and setFilter replaces any earlier filter. For
     * example, "Ann" becomes "ann" and matches an email "anna@x" or a last name "Hannover". Job
     * title and department are not searched.
     */
    private void applyUsersFilter(String query) {
        if (Objects.isNull(query) || query.isBlank()) {
            usersDataProvider.clearFilters();
            return;
        }
        String needle = query.toLowerCase(Locale.ROOT);
        usersDataProvider.setFilter(item ->
                contains(item.email(), needle)
                        || contains(item.displayName(), needle)
                        || contains(item.firstName(), needle)
                        || contains(item.lastName(), needle));
    }

    /**
     * Same rules as the user filter, but only email and name are searched.
     */
    private void applyGroupsFilter(String query) {
        if (Objects.isNull(query) || query.isBlank()) {
            groupsDataProvider.clearFilters();
            return;
        }
        String needle = query.toLowerCase(Locale.ROOT);
        groupsDataProvider.setFilter(item ->
                contains(item.email(), needle)
                        || contains(item.name(), needle));
    }

    /**
     * A null field never matches. Only the field is lowercased here, so callers must pass a needle
     * that is already lowercased.
     */
    private static boolean contains(String value, String needle) {
        return Objects.nonNull(value) && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * A non-blank displayName wins. Otherwise first and last name are joined with a space and
     * trimmed, with null parts treated as empty. For example, null and "Smith" gives " Smith",
     * then "Smith". Both missing gives "".
     */
    private static String userLabel(UserAttributes user) {
        if (Objects.nonNull(user.displayName()) && !user.displayName().isBlank()) {
            return user.displayName();
        }
        String first = Objects.isNull(user.firstName()) ? "" : user.firstName();
        String last = Objects.isNull(user.lastName()) ? "" : user.lastName();
        String combined = (first + " " + last).trim();
        return combined.isBlank() ? "" : combined;
    }
}
