package msh.zr.web.views.rulesprocessing;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.sidenav.SideNavItem;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * The Rules Processing side-nav entry - the application-wide counterpart of
 * {@link RulesProcessingNotice}. It wears a warning badge whenever the warning supplier reports a
 * suspension, with the warning text as its tooltip.
 */
@Slf4j
public class RulesProcessingNavItem extends SideNavItem {

    private final Badge wndBadge;

    public RulesProcessingNavItem() {
        super("Rules Processing", RulesProcessingView.class, VaadinIcon.PLAY_CIRCLE_O.create());
        // The badge is hidden until the first refresh reports a suspension.
        wndBadge = new Badge();
        wndBadge.addThemeVariants(BadgeVariant.ICON_ONLY, BadgeVariant.WARNING);
        wndBadge.setIcon(VaadinIcon.PAUSE.create());
        wndBadge.setVisible(false);
        setSuffixComponent(wndBadge);
    }

    /**
     * Re-reads the warning through the warning supplier and shows or hides the badge accordingly,
     * with the warning as its tooltip. When the warning cannot be read, the badge is hidden.
     *
     * @param warning the processing-suspension warning, empty when processing is running.
     */
    public void refresh(final Supplier<Optional<String>> warning) {
        Optional<String> current;
        // Any exception from the supplier is logged and treated as no warning, so a failed read
        // hides the badge instead of breaking the navigation.
        try {
            current = warning.get();
        } catch(final Exception ex) {
            log.warn("Cannot read the rules processing switches for the navigation indicator", ex);
            current = Optional.empty();
        }
        wndBadge.setVisible(current.isPresent());
        // A null tooltip clears text left over from an earlier warning.
        setTooltipText(current.orElse(null));
    }

    Badge getBadge() {
        return wndBadge;
    }
}
