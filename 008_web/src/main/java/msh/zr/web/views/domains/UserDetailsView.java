/*
 * Renders the detail page for one user, reached by a domain id and user id in the route. On each
 * entry, beforeEnter rebuilds the content: a header and breadcrumb, then a row with the user's
 * photo beside a sorted attribute grid, then the groups in the same domain that list the user's
 * email as a member. Clicking a group navigates to GroupDetailsView. The static userLabel is also
 * used by GroupDetailsView to name members, so changing it changes both pages.
 */
package msh.zr.web.views.domains;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;

import jakarta.annotation.security.PermitAll;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.UserAttributeType;
import msh.app.lib.userattributes.UserAttributes;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.DomainAttributesService;
import msh.zr.web.service.GroupAttributesService;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.MainLayout;

/**
 * Lists all attributes of a single user.
 */
@Route(value = "domains/:domainId/users/:userId", layout = MainLayout.class)
@PageTitle("User - MSH Zimbra Rules")
@PermitAll
public class UserDetailsView extends VerticalLayout implements BeforeEnterObserver {

    /**
     * An inline data URI shown when the user has no photo, so no extra request is needed for the
     * fallback image.
     */
    private static final String PLACEHOLDER_PHOTO_URI = "data:image/svg+xml;base64,"
            + "PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSIxMDAiIGhlaWdodD0iMTAwIiB2aWV3"
            + "Qm94PSIwIDAgMTAwIDEwMCI+PHJlY3Qgd2lkdGg9IjEwMCIgaGVpZ2h0PSIxMDAiIHJ4PSI4IiBmaWxsPSIjZTRlNGU5"
            + "Ii8+PGNpcmNsZSBjeD0iNTAiIGN5PSIzOCIgcj0iMTYiIGZpbGw9IiNhOWE5YjIiLz48cGF0aCBkPSJNMTggOTRjMC0x"
            + "OCAxNC0yOCAzMi0yOHMzMiAxMCAzMiAyOHoiIGZpbGw9IiNhOWE5YjIiLz48L3N2Zz4=";

    /**
     * Injected services, read only while beforeEnter builds the page.
     */
    private final UserAttributesService userAttributesService;
    private final DomainAttributesService domainAttributesService;
    private final GroupAttributesService groupAttributesService;

    public UserDetailsView(final UserAttributesService userAttributesService,
                           final DomainAttributesService domainAttributesService,
                           final GroupAttributesService groupAttributesService) {
        this.userAttributesService = userAttributesService;
        this.domainAttributesService = domainAttributesService;
        this.groupAttributesService = groupAttributesService;
        setSizeFull();
        // The long attribute list scrolls inside this view.
        getStyle().set("overflow", "auto");
    }

    @Override
    public void beforeEnter(final BeforeEnterEvent event) {
        // Clears the previous user's components, since the same view instance can be re-entered
        // with new route parameters.
        removeAll();
        // A missing parameter becomes "", which keeps the lookups and later navigation free of
        // null ids.
        String domainId = event.getRouteParameters().get("domainId").orElse("");
        String userId = event.getRouteParameters().get("userId").orElse("");
        String domainName = DomainsBreadcrumb.domainName(domainAttributesService, domainId);

        // An unknown user id shows the header with a "User not found" breadcrumb and stops before
        // any grids are built.
        var user = userAttributesService.findById(userId).orElse(null);
        if (Objects.isNull(user)) {
            add(OnlineHelpLinks.header(
                    DomainsBreadcrumb.build(domainId, domainName, "User not found"),
                    ZrHelpPage.DOMAINS_USERS_AND_GROUPS
            ));
            add(new Span("User not found."));
            return;
        }

        add(OnlineHelpLinks.header(
                DomainsBreadcrumb.build(domainId, domainName, userLabel(user)),
                ZrHelpPage.DOMAINS_USERS_AND_GROUPS
        ));
        // The photo and attribute grid are built together as one horizontal row.
        Component userSectionHost = buildUserSection(user);
        add(userSectionHost);

        // Membership: the groups in this domain whose members include the user's email.
        addGroupsSection(domainId, user);
    }

    /** Groups this user is really a member of, by email — not "all groups in the domain". */
    private void addGroupsSection(final String domainId, final UserAttributes user) {
        // Every group of the domain is loaded and filtered in memory by isMember, so the result
        // depends on the group's member list and not on any stored user-to-group link.
        var groups = groupAttributesService.listByDomainId(domainId).stream()
                .filter(group -> isMember(group, user.email()))
                .toList();
        // The count in the heading matches the filtered rows exactly.
        var heading = new H4("Member of (" + groups.size() + ")");
        heading.getStyle().set("margin", "1rem 0 4px 0");
        add(heading);

        Grid<GroupAttributes> grid = new Grid<>();
        ValueProvider<GroupAttributes, String> emailProvider = GroupAttributes::email;
        grid.addColumn(emailProvider).setHeader("Email").setAutoWidth(true);
        ValueProvider<GroupAttributes, String> nameProvider = GroupAttributes::name;
        grid.addColumn(nameProvider).setHeader("Name").setAutoWidth(true);
        // All matching groups are rendered at full height, and the view itself scrolls as set in
        // the constructor.
        grid.setItems(groups);
        grid.setAllRowsVisible(true);
        grid.addClassName("clickable-rows");
        // Navigates using the clicked group's id and the current domain id.
        ComponentEventListener<ItemClickEvent<GroupAttributes>> openMembership =
                clicked -> openGroup(domainId, clicked.getItem().id());
        grid.addItemClickListener(openMembership);
        add(grid);
    }

    /** {@code true} when {@code userEmail} is a member of the group, ignoring case. */
    private static boolean isMember(final GroupAttributes group, final String userEmail) {
        return Objects.nonNull(group.memberIds())
                && Objects.nonNull(userEmail)
                && group.memberIds().stream().anyMatch(member -> member.equalsIgnoreCase(userEmail));
    }

    private void openGroup(final String domainId, final String groupId) {
        // Map.of needs both ids non-null; they come from the route parameter and the group record.
        UI.getCurrent().navigate(GroupDetailsView.class,
                new RouteParameters(Map.of("domainId", domainId, "groupId", groupId)));
    }

    private HorizontalLayout buildUserSection(final UserAttributes user) {
        // Fixed at 120 by 120 pixels, with object-fit cover cropping non-square photos instead of
        // stretching them.
        Image wndPhoto = new Image(photoSource(user), "Photo");
        wndPhoto.setWidth("120px");
        wndPhoto.setHeight("120px");
        wndPhoto.getStyle()
                .set("object-fit", "cover")
                .set("border-radius", "8px")
                .set("border", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)")
                .set("background", "#ffffff");

        Grid<AttributeRow> wndGrid = buildAttributesGrid(user);
        // Take the remaining width (the photo keeps its size): allow the
        // grid to shrink as a flex item and fill all available space.
        wndGrid.getStyle()
                .set("min-width", "0")
                .set("flex-shrink", "1")
                .set("flex-basis", "0");

        HorizontalLayout wndSection = new HorizontalLayout(wndPhoto, wndGrid);
        // Full width so the photo is pinned left and the grid fills the rest.
        wndSection.setWidthFull();
        // Aligning to START keeps the photo at its own height rather than stretching it to the
        // grid's height.
        wndSection.setAlignItems(Alignment.START);
        wndSection.setSpacing(true);
        // Flex-grow 1 on the grid only, so all extra width goes to the grid and none to the photo.
        wndSection.setFlexGrow(1, wndGrid);
        return wndSection;
    }

    private String photoSource(final UserAttributes user) {
        // A null or blank photo falls back to the placeholder URI.
        String photo = user.photo();
        if (Objects.isNull(photo) || photo.isBlank()) {
            return PLACEHOLDER_PHOTO_URI;
        }
        // The stored photo is taken to be bare base64 data, and it is wrapped into a data URI with
        // a MIME type guessed from its first characters.
        return "data:" + photoMimeType(photo) + ";base64," + photo;
    }

    /** Sniffs the MIME type from the base64 magic bytes; defaults to JPEG. */
    private String photoMimeType(final String base64) {
        // Two prefixes are checked, PNG and then GIF; any other data, including other formats, is
        // labelled image/jpeg.
        if (base64.startsWith("iVBOR")) {
            return "image/png";
        }
        if (base64.startsWith("R0lGOD")) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    private Grid<AttributeRow> buildAttributesGrid(final UserAttributes user) {
        ValueProvider<AttributeRow, String> nameProvider = AttributeRow::name;
        SerializableFunction<AttributeRow, Span> valueRenderer =
                UserDetailsView::wrappingValue;
        Grid<AttributeRow> grid = new Grid<>();
        // The name column only takes the width of its content (flex-grow 0), leaving the rest to
        // the value column.
        grid.addColumn(nameProvider).setHeader("Attribute").setAutoWidth(true).setFlexGrow(0);
        // Wrapping value text, and the Value column takes all remaining horizontal space.
        grid.addColumn(new ComponentRenderer<>(valueRenderer))
                .setHeader("Value")
                .setAutoWidth(false)
                .setFlexGrow(1);
        // Twenty-three rows are built, then sorted by attribute name ignoring case, so the order
        // written here does not affect the display.
        grid.setItems(Stream.of(
                        new AttributeRow(UserAttributeType.ID.getPlaceholder(), user.id()),
                        new AttributeRow(UserAttributeType.MAIL.getPlaceholder(), user.email()),
                        new AttributeRow(UserAttributeType.FIRST_NAME.getPlaceholder(), user.firstName()),
                        new AttributeRow(UserAttributeType.LAST_NAME.getPlaceholder(), user.lastName()),
                        new AttributeRow(UserAttributeType.DISPLAY_NAME.getPlaceholder(), user.displayName()),
                        new AttributeRow(UserAttributeType.NOTES.getPlaceholder(), user.notes()),
                        new AttributeRow(UserAttributeType.PHONE_NUMBER.getPlaceholder(), user.phoneNumber()),
                        new AttributeRow(UserAttributeType.MOBILE_NUMBER.getPlaceholder(), user.mobileNumber()),
                        new AttributeRow(UserAttributeType.STREET_ADDRESS.getPlaceholder(), user.streetAddress()),
                        new AttributeRow(UserAttributeType.CITY.getPlaceholder(), user.city()),
                        new AttributeRow(UserAttributeType.POSTAL_CODE.getPlaceholder(), user.postalCode()),
                        new AttributeRow(UserAttributeType.COUNTRY.getPlaceholder(), user.country()),
                        new AttributeRow(UserAttributeType.JOB_TITLE.getPlaceholder(), user.jobTitle()),
                        new AttributeRow(UserAttributeType.DEPARTMENT.getPlaceholder(), user.department()),
                        new AttributeRow(UserAttributeType.COMPANY.getPlaceholder(), user.company()),
                        new AttributeRow(UserAttributeType.MIDDLE_INITIAL.getPlaceholder(), user.middleInitial()),
                        new AttributeRow(UserAttributeType.DESCRIPTION.getPlaceholder(), user.description()),
                        new AttributeRow(UserAttributeType.HOME_PHONE.getPlaceholder(), user.homePhone()),
                        new AttributeRow(UserAttributeType.PAGER.getPlaceholder(), user.pager()),
                        new AttributeRow(UserAttributeType.FAX_NUMBER.getPlaceholder(), user.faxNumber()),
                        new AttributeRow(UserAttributeType.OFFICE.getPlaceholder(), user.office()),
                        new AttributeRow(UserAttributeType.STATE.getPlaceholder(), user.state()),
                        new AttributeRow("aliases", String.join(", ", user.aliases()))
                )
                .sorted(Comparator.comparing(AttributeRow::name, String.CASE_INSENSITIVE_ORDER))
                .toList());
        // All rows are rendered without the grid's own scrollbar; the view scrolls instead.
        grid.setAllRowsVisible(true);
        return grid;
    }

    // Renders the full value text, wrapping it instead of truncating it.
    private static Span wrappingValue(final AttributeRow row) {
        // A null value shows as empty text; overflow-wrap anywhere lets long unbroken strings such
        // as emails break inside the cell.
        Span wndValue = new Span(Objects.isNull(row.value()) ? "" : row.value());
        wndValue.getStyle()
                .set("white-space", "normal")
                .set("overflow-wrap", "anywhere");
        return wndValue;
    }

    static String userLabel(final UserAttributes user) {
        // Prefers a non-blank display name, then first and last name joined, then the email, then
        // "".
        if (Objects.nonNull(user.displayName()) && !user.displayName().isBlank()) {
            return user.displayName();
        }
        String first = Objects.isNull(user.firstName()) ? "" : user.firstName();
        String last = Objects.isNull(user.lastName()) ? "" : user.lastName();
        // Trimming removes the gap left by a missing part, e.g. first null and last "Smith" gives
        // "Smith"; if both are missing, the result is blank and the email is used.
        String combined = (first + " " + last).trim();
        return combined.isBlank() ? (Objects.isNull(user.email()) ? "" : user.email()) : combined;
    }
}
