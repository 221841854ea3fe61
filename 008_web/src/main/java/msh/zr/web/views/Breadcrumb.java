package msh.zr.web.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.router.RouteParameters;
import com.vaadin.flow.router.RouterLink;

/**
 * A breadcrumb trail: {@code Policy rules / Edit}. {@link #link} entries are
 * {@link RouterLink}s; {@link #current} is the page you are on, not a link.
 */
public class Breadcrumb extends HorizontalLayout
{
    /**
     * Crumbs sit in one centred row with gaps between them. No outer padding, so the trail lines
     * up with the content below.
     */
    public Breadcrumb()
    {
        setAlignItems(Alignment.CENTER);
        setSpacing(true);
        setPadding(false);
    }

    /** A navigable crumb — goes to {@code navigationTarget} when clicked. */
    public Breadcrumb link(String label, Class<? extends Component> navigationTarget)
    {
        return link(new RouterLink(label, navigationTarget));
    }

    public Breadcrumb link(String label, Class<? extends Component> navigationTarget,
                           RouteParameters parameters)
    {
        return link(new RouterLink(label, navigationTarget, parameters));
    }

    public Breadcrumb link(RouterLink crumb)
    {
        append(crumb);
        return this;
    }

    /** The page you are currently on — not a link. */
    public Breadcrumb current(String label)
    {
        return current(new Span(label));
    }

    public Breadcrumb current(Span crumb)
    {
        // Grey text sets the current page apart from the links. It uses the same colour as the
        // separators.
        crumb.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        append(crumb);
        return this;
    }

    private void append(Component crumb)
    {
        // The separator goes only between crumbs. Three crumbs give five children, with no leading
        // or trailing "/".
        if(getComponentCount() > 0)
        {
            add(separator());
        }
        add(crumb);
    }

    private static Span separator()
    {
        var wndSeparator = new Span("/");
        wndSeparator.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        return wndSeparator;
    }
}
