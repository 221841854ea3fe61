package msh.zr.web.demo;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

import lombok.experimental.UtilityClass;

/** The notice bar shown while demo mode is on. Markup and styling only; this class has no spring beans. */
@UtilityClass
public class DemoNotice {

    /** Element id of the notice bar. */
    public static final String ID = "demo-notice";

    /** Builds the notice bar with a bold title line followed by one line per remaining text. */
    public static Div bar(String title, String... lines) {
        var wndTitle = new Span(title);
        // Block display puts the title on its own line; a Span is inline by default.
        wndTitle.getStyle()
                .set("font-weight", "600")
                .set("display", "block");

        var wndBar = styled(new Div(wndTitle));
        // With no lines, the bar holds only the title.
        for (var line : lines) {
            var wndLine = new Span(line);
            wndLine.getStyle().set("display", "block");
            wndBar.add(wndLine);
        }
        return wndBar;
    }

    /** Applies the notice bar id and styling to an already built component. */
    public static <T extends Component> T styled(T component) {
        // Every bar gets the same id, so two bars on one page no longer have a unique id.
        component.setId(ID);
        // Each var() falls back to the px value when the Aura variable is not defined.
        component.getStyle()
                .set("box-sizing", "border-box")
                .set("width", "100%")
                .set("padding", "var(--aura-space-m, 12px) var(--aura-space-l, 16px)")
                .set("border", "2px solid #f0b400")
                .set("border-radius", "var(--aura-radius-m, 4px)")
                .set("background", "#fff8dc")
                .set("color", "#5c4400")
                .set("font-size", "var(--aura-font-size-s, 13px)")
                .set("line-height", "1.4");
        // Returns the same component so it can be wrapped inline, as in bar().
        return component;
    }
}
