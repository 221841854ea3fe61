package msh.zr.web.views;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.sidenav.SideNavItem;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import msh.zr.web.service.LicenseHealth;
import msh.zr.web.views.license.LicenseItem;
import msh.zr.web.views.license.LicenseView;

/**
 * The License entry in the side navigation. Its {@link Badge} shows an error or
 * warning icon, with the message as tooltip, while the license is not OK.
 */
@Slf4j
public class LicenseNavItem extends SideNavItem
{
    private final Badge wndBadge = new Badge();

    public LicenseNavItem()
    {
        super("License", LicenseView.class, VaadinIcon.DIPLOMA.create());

        wndBadge.addThemeVariants(BadgeVariant.ICON_ONLY);
        // The badge stays hidden until the first show, so a new item has no indicator.
        wndBadge.setVisible(false);

        setSuffixComponent(wndBadge);
    }

    /** Assesses the license and adjusts the badge. */
    public void refresh(Supplier<LicenseItem> license)
    {
        LicenseHealth health;

        // Any exception, from the supplier or from LicenseHealth.of, ends as an ERROR badge. A
        // license failure therefore never breaks the navigation.
        try
        {
            health = LicenseHealth.of(license.get());
        }
        catch (Exception ex)
        {
            // An unreadable license is shown as an error.
            log.warn("Cannot read the license for the navigation indicator", ex);

            health = new LicenseHealth(LicenseHealth.Level.ERROR, "Cannot read the license");
        }

        show(health);
    }

    void show(LicenseHealth health)
    {
        // When the health is OK, the badge is hidden and the tooltip is cleared. The return below
        // leaves the old icon and variant on the hidden badge.
        wndBadge.setVisible(!health.isOk());
        setTooltipText(health.isOk() ? null : health.message());

        if (health.isOk())
        {
            return;
        }

        // Both variants are dropped first because show can run again with another level. Otherwise
        // ERROR and WARNING could stay on together.
        wndBadge.removeThemeVariants(BadgeVariant.ERROR, BadgeVariant.WARNING);

        // Only ERROR gets the error look; every other non-OK level is shown as a warning.
        if (health.level() == LicenseHealth.Level.ERROR)
        {
            wndBadge.setIcon(VaadinIcon.EXCLAMATION_CIRCLE.create());
            wndBadge.addThemeVariants(BadgeVariant.ERROR);
        }
        else
        {
            wndBadge.setIcon(VaadinIcon.WARNING.create());
            wndBadge.addThemeVariants(BadgeVariant.WARNING);
        }
    }

    /** Package-private access to the badge. */
    Badge getBadge()
    {
        return wndBadge;
    }
}
