package msh.zr.web.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * The page body: a full-width column without padding, capped at {@code maxWidth}.
 * It does not centre, so the column starts at the left edge.
 */
public class ContentColumn extends VerticalLayout
{
    public ContentColumn(String maxWidth, Component... components)
    {
        setPadding(false);
        setWidthFull();
        // Full width with a cap: the column fills narrow screens and stops at maxWidth on wide
        // ones.
        setMaxWidth(maxWidth);
        add(components);
    }
}
