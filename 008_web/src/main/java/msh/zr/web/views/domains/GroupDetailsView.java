/*
 * Renders the detail page for one group, reached by a domain id and group id in the route. Each
 * time the view is entered, beforeEnter clears the layout, looks the group up and shows either a
 * not-found message or a header, a fixed attribute grid and a members grid. Member emails are
 * resolved to users once per entry, and that map is shared by the name column and the click
 * handler. Clicking a member navigates to UserDetailsView, whose static userLabel supplies the
 * member display names.
 */
package msh.zr.web.views.domains;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;

import jakarta.annotation.security.PermitAll;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import msh.app.lib.userattributes.GroupAttributeType;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.UserAttributes;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DomainAttributesService;
import msh.zr.web.service.GroupAttributesService;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.MainLayout;

/**
 * Shows the attributes and members of a single group.
 */
@Route(value = "domains/:domainId/groups/:groupId", layout = MainLayout.class)
@PageTitle("Group - MSH Zimbra Rules")
@PermitAll
public class GroupDetailsView extends VerticalLayout implements BeforeEnterObserver {

    /**
     * Services are injected through the constructor and used only while building content in
     * beforeEnter.
     */
    private final GroupAttributesService groupAttributesService;
    private final DomainAttributesService domainAttributesService;
    private final UserAttributesService userAttributesService;

    public GroupDetailsView(final GroupAttributesService groupAttributesService,
                            final DomainAttributesService domainAttributesService,
                            final UserAttributesService userAttributesService) {
        this.groupAttributesService = groupAttributesService;
        this.domainAttributesService = domainAttributesService;
        this.userAttributesService = userAttributesService;
        // The full height lets expand() at the end of beforeEnter give the members grid all the
        // space left under the header and attributes.
        setSizeFull();
    }

    @Override
    public void beforeEnter(final BeforeEnterEvent event) {
        // Vaadin may reuse this instance when the route parameters change, so earlier content is
        // removed first to avoid stacking a second copy.
        removeAll();
        // A missing route parameter becomes an empty string rather than null, so the lookups below
        // always get a non-null id.
        String domainId = event.getRouteParameters().get("domainId").orElse("");
        String groupId = event.getRouteParameters().get("groupId").orElse("");
        String domainName = DomainsBreadcrumb.domainName(domainAttributesService, domainId);

        // An unknown id still gets the standard header and breadcrumb, with a placeholder label,
        // before the method returns early.
        var group = groupAttributesService.findById(groupId).orElse(null);
        if (Objects.isNull(group)) {
            add(OnlineHelpLinks.header(
                    DomainsBreadcrumb.build(domainId, domainName, "Group not found"),
                    ZrHelpPage.DOMAINS_USERS_AND_GROUPS
            ));
            add(new Span("Group not found."));
            return;
        }

        add(OnlineHelpLinks.header(
                DomainsBreadcrumb.build(domainId, domainName, groupLabel(group)),
                ZrHelpPage.DOMAINS_USERS_AND_GROUPS
        ));
        Grid<AttributeRow> attributes = buildAttributesGrid(group);
        add(attributes);

        // A null member list is treated as empty; duplicates are dropped and the rest sorted
        // ignoring case, e.g. ["b@x", "A@x", "b@x"] becomes ["A@x", "b@x"]. distinct() compares
        // exactly, so "A@x" and "a@x" would both stay.
        List<String> members = (Objects.isNull(group.memberIds()) ? List.<String>of() : group.memberIds()).stream()
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();

        // Resolve each existing member email to a user attribute set, by email.
        HashMap<String, UserAttributes> usersByMember = new HashMap<>();
        members.forEach(member -> userAttributesService.findByEmail(member)
                .ifPresent(u -> usersByMember.put(member, u)));

        // The count covers every distinct member, including emails that did not resolve to a user.
        var membersHeading = new H4("Members (" + members.size() + ")");
        membersHeading.getStyle().set("margin", "1rem 0 4px 0");
        add(membersHeading);

        Grid<String> membersGrid = new Grid<>();
        ValueProvider<String, String> emailProvider = email -> email;
        membersGrid.addColumn(emailProvider).setHeader("Email").setAutoWidth(true);
        // Members with no matching user show an empty name.
        ValueProvider<String, String> nameProvider = member -> memberName(usersByMember, member);
        membersGrid.addColumn(nameProvider).setHeader("Name").setAutoWidth(true);
        membersGrid.setItems(members);
        membersGrid.setSizeFull();
        membersGrid.addClassName("clickable-rows");
        ComponentEventListener<ItemClickEvent<String>> openMemberUser =
                clicked -> {
                    // When the email did not resolve to a user, the raw email is passed as the
                    // userId route parameter instead of a user id.
                    UserAttributes user = usersByMember.get(clicked.getItem());
                    openUser(domainId, Objects.isNull(user) ? clicked.getItem() : user.id());
                };
        membersGrid.addItemClickListener(openMemberUser);
        add(membersGrid);
        // Gives the members grid the remaining vertical space of the full-size layout.
        expand(membersGrid);
    }

    /**
     * Both route parameters must be non-null, because Map.of rejects null keys and values.
     */
    private void openUser(String domainId, String userId) {
        UI.getCurrent().navigate(UserDetailsView.class,
                new RouteParameters(Map.of("domainId", domainId, "userId", userId)));
    }

    /** Display name of an existing member, or {@code ""} when it is not a user. */
    private static String memberName(Map<String, UserAttributes> byMember, String member) {
        // Returns "" when the member has no entry in the map, otherwise the label chosen by
        // UserDetailsView.userLabel.
        UserAttributes user = byMember.get(member);
        return Objects.isNull(user) ? "" : UserDetailsView.userLabel(user);
    }

    private Grid<AttributeRow> buildAttributesGrid(final GroupAttributes group) {
        ValueProvider<AttributeRow, String> nameProvider = AttributeRow::name;
        ValueProvider<AttributeRow, String> valueProvider = AttributeRow::value;
        Grid<AttributeRow> grid = new Grid<>();
        grid.addColumn(nameProvider).setHeader("Attribute").setAutoWidth(true);
        grid.addColumn(valueProvider).setHeader("Value").setAutoWidth(true);
        // Four rows are shown in this fixed order; unlike the user grid, they are not sorted.
        grid.setItems(
                new AttributeRow(GroupAttributeType.ID.getPlaceholder(), group.id()),
                new AttributeRow(GroupAttributeType.GROUP_MAIL.getPlaceholder(), group.email()),
                new AttributeRow(GroupAttributeType.GROUP_NAME.getPlaceholder(), group.name()),
                new AttributeRow("aliases", String.join(", ", group.aliases()))
        );
        // The grid grows to fit its rows, so it takes no scroll space from the members grid below.
        grid.setAllRowsVisible(true);
        return grid;
    }

    static String groupLabel(final GroupAttributes group) {
        // Prefers a non-blank name, then the email, then "". For example, name "  " with email
        // "g@x" gives "g@x". It supplies the breadcrumb label.
        if (Objects.nonNull(group.name()) && !group.name().isBlank()) {
            return group.name();
        }
        return Objects.isNull(group.email()) ? "" : group.email();
    }
}
