package msh.zr.web.views;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.shared.Tooltip;

import lombok.experimental.UtilityClass;
import msh.app.lib.templates.HtmlPreviewNotice;

/**
 * The "Preview only" line shown with an Html preview. The tooltip explains that
 * mail clients render Html differently, so the preview is only a first look.
 */
@UtilityClass
public final class HtmlPreviewNoticeLine
{
    public static HorizontalLayout create()
    {
        var wndIcon = VaadinIcon.INFO_CIRCLE_O.create();
        wndIcon.setSize("var(--aura-font-size-s, 0.875rem)");
        // Keeps the icon from being squeezed when the line is narrow.
        wndIcon.getStyle().set("flex-shrink", "0");

        var wndSpanPreviewNotice = new Span(HtmlPreviewNotice.LABEL);

        var wndNotice = new HorizontalLayout(wndIcon, wndSpanPreviewNotice);
        wndNotice.setSpacing(true);
        wndNotice.setPadding(false);
        wndNotice.setAlignItems(FlexComponent.Alignment.CENTER);
        // The tooltip is on the whole line, so hovering the icon or the text shows it.
        Tooltip.forComponent(wndNotice).setText(HtmlPreviewNotice.TOOLTIP);
        wndNotice.getStyle()
                 .set("color", "var(--vaadin-text-color-secondary, #6b6b76)")
                 .set("font-size", "var(--aura-font-size-s, 0.875rem)")
                 .set("flex-shrink", "0");

        return wndNotice;
    }
}
