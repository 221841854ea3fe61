/*
 * Builds the application shell: a header with the drawer toggle, the title and a per-user menu,
 * and a side drawer of navigation sections whose admin-only entries are chosen once, when the
 * layout is constructed. The constructor stores the injected services and then builds the header
 * and the drawer. After each navigation, the four rule badges, the license item and the
 * rules-processing item are refreshed from their services. Views can trigger the same badge and
 * rules-processing refresh through the public hooks. The user menu opens the About dialog and a
 * Change Password dialog, whose Save button runs the validation and password change.
 */
package msh.zr.web.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.spring.security.AuthenticationContext;

import jakarta.annotation.security.PermitAll;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import msh.zr.core.ZrApp;
import msh.zr.web.demo.DemoMode;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.security.Roles;
import msh.zr.web.service.AppUserService;
import msh.zr.web.service.AutoresponderRulesService;
import msh.zr.web.service.DisclaimerRulesService;
import msh.zr.web.service.LicenseService;
import msh.zr.web.service.PolicyRulesService;
import msh.zr.web.service.RulesProcessingService;
import msh.zr.web.service.SignatureRulesService;
import msh.zr.web.views.accesscontrol.AccessControlView;
import msh.zr.web.views.attachments.AttachmentsView;
import msh.zr.web.views.autoresponderrules.AutoresponderRuleItem;
import msh.zr.web.views.autoresponderrules.AutoresponderRulesView;
import msh.zr.web.views.backuprestore.BackupRestoreView;
import msh.zr.web.views.diagnosticlogging.DiagnosticLoggingView;
import msh.zr.web.views.directoryservice.DirectoryServiceView;
import msh.zr.web.views.disclaimerrules.DisclaimerRuleItem;
import msh.zr.web.views.disclaimerrules.DisclaimerRulesView;
import msh.zr.web.views.domains.DomainsView;
import msh.zr.web.views.events.EventsHistoryView;
import msh.zr.web.views.policyrules.PolicyRuleGroupItem;
import msh.zr.web.views.policyrules.PolicyRulesView;
import msh.zr.web.views.rulesprocessing.RulesProcessingNavItem;
import msh.zr.web.views.rulestester.RulesTesterView;
import msh.zr.web.views.serverconfig.ServerConfigView;
import msh.zr.web.views.servers.ServersView;
import msh.zr.web.views.signatureposition.SignaturePositionView;
import msh.zr.web.views.signaturerules.SignatureRuleItem;
import msh.zr.web.views.signaturerules.SignatureRulesView;
import msh.zr.web.views.templates.TemplatesView;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Any authenticated user may use this layout; admin-only entries are filtered inside the drawer
 * instead of by this annotation.
 */
@PermitAll
public class MainLayout extends AppLayout implements AfterNavigationObserver {

	/**
	 * The service fields are transient, so Java serialization of the component, for example of
	 * session state, skips them.
	 */
	private final transient AuthenticationContext authContext;
	private final transient AppUserService appUserService;
	private final transient PolicyRulesService policyRulesService;
	private final transient SignatureRulesService signatureRulesService;
	private final transient DisclaimerRulesService disclaimerRulesService;
	private final transient AutoresponderRulesService autoresponderRulesService;
	private final transient LicenseService licenseService;
	private final transient RulesProcessingService rulesProcessingService;
	/**
	 * Computed once in the constructor and read only by the About dialog.
	 */
	private final transient String applicationVersion;

	/** Shows the count of active / total record counts for the Policy Rules view */
	private final Badge wndBadgePolicyRules = new Badge();
	/** Shows the count of active / total record counts for the Signature Rules view */
	private final Badge wndBadgeSignatureRules = new Badge();
	/** Shows the count of active / total record counts for the Disclaimer Rules view */
	private final Badge wndBadgeDisclaimerRules = new Badge();
	/** Shows the count of active / total record counts for the Autoresponder Rules view */
	private final Badge wndBadgeAutoresponderRules = new Badge();
	/** License menu item, refreshed from the current license */
	private final LicenseNavItem wndNavItemLicense = new LicenseNavItem();
	/** Rules Processing menu item, refreshed from the rules processing warning */
	private final RulesProcessingNavItem wndNavItemRulesProcessing = new RulesProcessingNavItem();

	/**
	 * The services are injected by the framework. The header and the drawer are built here, so the
	 * admin check and the demo-mode check are made once per layout instance.
	 */
	public MainLayout (AuthenticationContext authContext, AppUserService appUserService, PolicyRulesService policyRulesService,
			SignatureRulesService signatureRulesService, DisclaimerRulesService disclaimerRulesService,
			AutoresponderRulesService autoresponderRulesService, LicenseService licenseService,
			RulesProcessingService rulesProcessingService) {
		this.authContext = authContext;
		this.appUserService = appUserService;
		this.policyRulesService = policyRulesService;
		this.signatureRulesService = signatureRulesService;
		this.disclaimerRulesService = disclaimerRulesService;
		this.autoresponderRulesService = autoresponderRulesService;
		this.licenseService = licenseService;
		this.rulesProcessingService = rulesProcessingService;
		// The formatted version string is cached so that opening the About dialog does not query
		// the version again.
		this.applicationVersion = ZrApp.version().toString(3);
		
		// Both builders run after every field is assigned, because the drawer attaches the badge
		// and nav-item fields and the header reads the authentication context.
		this.createHeader();
		this.createDrawer();
	}

	/** Sets badge text to "active/total" for the given badge */
	private static void setBadgeCounts (Badge badge, long active, int total) {
		// For example, 3 active rules out of 5 give "3/5"; an empty list gives "0/0".
		badge.setText("%d/%d".formatted(active, total));
	}

	/** Creates a top-level side-nav item with a count badge displayed on the right */
	private static SideNavItem navItemWithBadge (String label, Class<? extends Component> view, VaadinIcon icon, Badge badge) {
		SideNavItem item = new SideNavItem(label, view, icon.create());
		// The same Badge instance stays attached as the suffix, so later setText calls update the
		// visible count without rebuilding the item.
		item.setSuffixComponent(badge);
		return item;
	}

	/** Refreshes the rule count badges, the license indicator and the
	 * rules processing indicator on every page navigation. */
	@Override
	public void afterNavigation (AfterNavigationEvent event) {
		// Counts are recomputed from the services on each navigation, so a change made in one view
		// shows up as soon as the user moves to another view.
		this.updateRuleBadges();
		this.updateLicenseIndicator();
		// This also runs for non-admins, even though the rules-processing item is only attached to
		// the drawer for admins.
		this.refreshRulesProcessingIndicator();
	}

	/** Refreshes the License menu item from the current license */
	private void updateLicenseIndicator () {
		// The item receives a reference to the license lookup, not a license value.
		this.wndNavItemLicense.refresh(this.licenseService::getLicense);
	}

	/** Public hook for views to force a refresh of the badges and the rules processing indicator */
	public void refreshRuleBadges () {
		// Covers the badges and the rules-processing item but not the license item, which is
		// refreshed only on navigation.
		this.updateRuleBadges();
		this.refreshRulesProcessingIndicator();
	}

	/** Refreshes the indicator next to the Rules Processing menu item. */
	public void refreshRulesProcessingIndicator () {
		this.wndNavItemRulesProcessing.refresh(this.rulesProcessingService::warning);
	}

	/**
	 * Each service list is fetched once and used for both numbers, so the active count and the
	 * total come from the same snapshot.
	 */
	private void updateRuleBadges () {
		List<PolicyRuleGroupItem> policyGroups = this.policyRulesService.getGroups();
		// The count of active groups comes from a stream and is a long, while size() is an int,
		// which is why setBadgeCounts takes mixed types.
		setBadgeCounts(this.wndBadgePolicyRules, policyGroups.stream().filter(PolicyRuleGroupItem::isActive).count(), policyGroups.size());

		List<SignatureRuleItem> signatures = this.signatureRulesService.getRules();
		setBadgeCounts(this.wndBadgeSignatureRules, signatures.stream().filter(SignatureRuleItem::isActive).count(), signatures.size());

		List<DisclaimerRuleItem> disclaimers = this.disclaimerRulesService.getRules();
		setBadgeCounts(this.wndBadgeDisclaimerRules, disclaimers.stream().filter(DisclaimerRuleItem::isActive).count(), disclaimers.size());

		List<AutoresponderRuleItem> autoresponders = this.autoresponderRulesService.getRules();
		setBadgeCounts(this.wndBadgeAutoresponderRules, autoresponders.stream().filter(AutoresponderRuleItem::isActive).count(), autoresponders.size());
	}

	/** True if the logged-in user holds the admin role. */
	private boolean isAdmin () {
		// Delegates the role check to Roles using the current authentication context.
		return Roles.isAdmin(this.authContext);
	}

	private void createHeader () {
		// The title changes only when demo mode is on at construction time.
		H1 title = new H1(DemoMode.enabled() ? "Example Mail Rules - Demo" : "Example Mail Rules");

		HorizontalLayout header = new HorizontalLayout(new DrawerToggle(), title);
		header.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
		// Expanding the title makes it take the free width, which pushes the user menu added later
		// to the right edge.
		header.expand(title);
		header.setWidthFull();

		// User menu (right side)
		this.authContext.getAuthenticatedUser(UserDetails.class).ifPresent(user -> header.add(this.buildUserMenu(user.getUsername())));

		this.addToNavbar(header);
	}

	/** Menu bar showing the logged-in username, with Change Password, About and Logout */
	private MenuBar buildUserMenu (String username) {
		MenuBar wndMenuBarUser = new MenuBar();
		// The tertiary variant makes the username render as a plain text-style menu rather than a
		// filled button.
		wndMenuBarUser.addThemeVariants(MenuBarVariant.LUMO_TERTIARY);

		// The username is the visible root item; the actions live in its submenu.
		MenuItem root = wndMenuBarUser.addItem(username);
		SubMenu subMenu = root.getSubMenu();
		// The public demo's "admin" account gets no Change Password item
		if (!MainLayout.isProtectedDemoAccount(username)) {
			// The username is captured, so the dialog changes the password of the account that was
			// logged in when the menu was built.
			subMenu.addItem("Change Password...", e -> this.openChangePasswordDialog(username));
			subMenu.addSeparator();
		}
		subMenu.addItem("About", e -> this.openAboutDialog());
		subMenu.addSeparator();
		// Logout goes through the authentication context, which ends the security session.
		subMenu.addItem("Logout", e -> this.authContext.logout());
		return wndMenuBarUser;
	}

	/** Shows the product name, version, and website links */
	private void openAboutDialog () {
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("About");
		// A fixed width keeps the short lines of the dialog from stretching across the screen.
		wndDialog.setWidth("380px");

		Span wndName = new Span("Example Mail Rules");
		// The CSS variables carry fallbacks (16px, #6b6b76) for the case where the theme does not
		// define them.
		wndName.getStyle()
				.set("font-size", "var(--aura-font-size-l, 16px)")
				.set("font-weight", "600");

		Span wndVersion = new Span("Version " + this.applicationVersion);
		wndVersion.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");

		Span wndCompany = new Span("Example Software");

		Anchor wndLinkProduct = new Anchor("https://product.example", "product.example");
		// The "_blank" target opens the link in a new browser tab, so the admin UI stays open.
		wndLinkProduct.setTarget("_blank");

		Anchor wndLinkCompany = new Anchor("https://company.example", "company.example");
		wndLinkCompany.setTarget("_blank");

		VerticalLayout wndContent = new VerticalLayout(wndName, wndVersion, wndCompany, wndLinkProduct, wndLinkCompany);
		wndContent.setPadding(false);
		wndContent.setSpacing(false);
		// Spacing is turned off and replaced by an explicit 4px gap, giving tighter rows than the
		// default spacing.
		wndContent.getStyle().set("gap", "4px");
		wndDialog.add(wndContent);

		Button wndButtonClose = new Button("Close", e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonClose);
		// Adds a link to the intro help page to the dialog.
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.INTRO);
		wndDialog.open();
	}

	/** Dialog with current / new / confirm password — on save, verifies then changes the password */
	private void openChangePasswordDialog (String username) {
		// A new dialog and new fields are created on each open, so no typed values carry over from
		// an earlier attempt.
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Change Password");
		wndDialog.setWidth("420px");

		PasswordField wndPasswordCurrent = new PasswordField("Current password");
		wndPasswordCurrent.setWidthFull();
		PasswordField wndPasswordNew = new PasswordField("New password");
		wndPasswordNew.setWidthFull();
		PasswordField wndPasswordConfirm = new PasswordField("Confirm new password");
		wndPasswordConfirm.setWidthFull();

		VerticalLayout wndFields = new VerticalLayout(wndPasswordCurrent, wndPasswordNew, wndPasswordConfirm);
		wndFields.setPadding(false);
		wndFields.setSpacing(false);
		wndDialog.add(wndFields);

		Button wndButtonSave = new Button("Save");
		wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		// The dialog closes only when changePassword returns true; after a validation or service
		// failure it stays open, so the user can correct the input.
		wndButtonSave.addClickListener(e -> {
			if (this.changePassword(username, wndPasswordCurrent, wndPasswordNew, wndPasswordConfirm))
				wndDialog.close();
		});
		Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
		// Cancel is added before Save, so the primary action appears last in the footer.
		wndDialog.getFooter().add(wndButtonCancel, wndButtonSave);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACCESS_CONTROL_EDIT_AND_REMOVE);
		wndDialog.open();
	}

	/** Verifies the current password and confirmation, then changes the password. Returns true if changed. */
	private boolean changePassword (String username, PasswordField currentField, PasswordField newField, PasswordField confirmField) {
		// Reads all three values up front; the checks below stop at the first failure and flag
		// only that field.
		String current = currentField.getValue();
		String newPassword = newField.getValue();
		String confirm = confirmField.getValue();

		// A null or whitespace-only current password is rejected before the service is called.
		if (Objects.isNull(current) || current.isBlank()) {
			currentField.setInvalid(true);
			currentField.setErrorMessage("Current password is required");
			return false;
		}
		if (Objects.isNull(newPassword) || newPassword.isBlank()) {
			newField.setInvalid(true);
			newField.setErrorMessage("New password is required");
			return false;
		}
		// The comparison is exact and case-sensitive; a blank confirmation against a non-blank new
		// password fails here.
		if (!Objects.equals(newPassword, confirm)) {
			confirmField.setInvalid(true);
			confirmField.setErrorMessage("Passwords do not match");
			return false;
		}

		try {
			// A false result is read as a wrong current password and is reported on that field,
			// not as a notification.
			if (!this.appUserService.changeOwnPassword(username, current, newPassword)) {
				currentField.setInvalid(true);
				currentField.setErrorMessage("Current password is incorrect");
				return false;
			}
		} catch (IllegalStateException ex) {
			// Shows the service's reason for refusing the change
			Notification.show(ex.getMessage(), 5000, Notification.Position.BOTTOM_START)
					.addThemeVariants(NotificationVariant.LUMO_ERROR);
			return false;
		}
		// The success toast lasts 3 seconds, shorter than the 5-second error toast.
		Notification.show("Password changed.", 3000, Notification.Position.BOTTOM_START)
				.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
		return true;
	}

	/** True when the logged-in account is the protected public-demo "admin" account
	 * (only possible when {@link DemoMode} is active) */
	private static boolean isProtectedDemoAccount (String username) {
		// The match ignores case, so "Admin" or "ADMIN" is also protected in demo mode. Outside
		// demo mode this always returns false.
		return DemoMode.enabled() && "admin".equalsIgnoreCase(username);
	}

	/**
	 * A new Hr is built for each call because a Vaadin component can have only one parent; reusing
	 * one instance would leave a single visible separator.
	 */
	private Hr navSeparator () {
		Hr wndSeparator = new Hr();
		// The browser's default Hr styling is replaced by a zero-height element with a single 1px
		// top border, so the line spans the drawer without extra margins.
		wndSeparator.getStyle()
				.set("width", "100%")
				.set("height", "0")
				.set("margin", "0")
				.set("border", "none")
				.set("border-top", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)");
		return wndSeparator;
	}

	private void createDrawer () {
		// Top-level (no group header)
		SideNav wndNavTop = new SideNav();
		// Dashboard is the only entry in the top section that every user sees.
		wndNavTop.addItem(new SideNavItem("Dashboard", DashboardView.class, VaadinIcon.DASHBOARD.create()));
		// The admin check runs once here; a change of role during the session does not change the
		// drawer until a new layout is built.
		if (this.isAdmin()) {
			wndNavTop.addItem(new SideNavItem("Servers", ServersView.class, VaadinIcon.CLUSTER.create()));
			wndNavTop.addItem(new SideNavItem("Backup & Restore", BackupRestoreView.class, VaadinIcon.ARCHIVE.create()));
		}

		// Rules
		SideNav wndNavRules = new SideNav("Rules");
		// Group sections can be collapsed; the top, tools and bottom sections have no label.
		wndNavRules.setCollapsible(true);
		if (this.isAdmin()) {
			// The rules-processing item is a field, not a new instance, so afterNavigation and
			// refreshRulesProcessingIndicator update this attached item.
			wndNavRules.addItem(wndNavItemRulesProcessing);
		}
		// The badge fields are attached here, which is what lets updateRuleBadges change the
		// counts shown in the drawer.
		wndNavRules.addItem(navItemWithBadge("Policy Rules", PolicyRulesView.class, VaadinIcon.SHIELD, this.wndBadgePolicyRules));
		wndNavRules.addItem(navItemWithBadge("Signature Rules", SignatureRulesView.class, VaadinIcon.PENCIL, this.wndBadgeSignatureRules));
		wndNavRules.addItem(navItemWithBadge("Disclaimer Rules", DisclaimerRulesView.class, VaadinIcon.SCALE, this.wndBadgeDisclaimerRules));
		wndNavRules.addItem(navItemWithBadge("Autoresponder Rules", AutoresponderRulesView.class, VaadinIcon.REPLY, this.wndBadgeAutoresponderRules));

		// Content
		SideNav wndNavContent = new SideNav("Content");
		wndNavContent.setCollapsible(true);
		wndNavContent.addItem(new SideNavItem("Templates", TemplatesView.class, VaadinIcon.FILE_TEXT.create()));
		wndNavContent.addItem(new SideNavItem("Attachments", AttachmentsView.class, VaadinIcon.PAPERCLIP.create()));

		// Tools (top-level, no group header)
		SideNav wndNavTools = new SideNav();
		wndNavTools.addItem(new SideNavItem("Rules Tester", RulesTesterView.class, VaadinIcon.FLASK.create()));
		wndNavTools.addItem(new SideNavItem("Message History", EventsHistoryView.class, VaadinIcon.TIME_BACKWARD.create()));

		// Settings
		SideNav wndNavSettings = new SideNav("Settings");
		wndNavSettings.setCollapsible(true);
		// Five settings entries are admin-only, while Domains stays visible to every user.
		if (this.isAdmin()) {
			wndNavSettings.addItem(new SideNavItem("Signature Position", SignaturePositionView.class, VaadinIcon.ALIGN_LEFT.create()));
			wndNavSettings.addItem(new SideNavItem("Directory Service", DirectoryServiceView.class, VaadinIcon.USERS.create()));
			wndNavSettings.addItem(new SideNavItem("Diagnostic Logging", DiagnosticLoggingView.class, VaadinIcon.STETHOSCOPE.create()));
			wndNavSettings.addItem(new SideNavItem("Server Config", ServerConfigView.class, VaadinIcon.SERVER.create()));
			wndNavSettings.addItem(new SideNavItem("Access Control", AccessControlView.class, VaadinIcon.LOCK.create()));
		}
		wndNavSettings.addItem(new SideNavItem("Domains", DomainsView.class, VaadinIcon.GLOBE.create()));

		// Bottom (license)
		SideNav wndNavBottom = new SideNav();
		// The license item is the field instance, so updateLicenseIndicator refreshes what is
		// displayed.
		wndNavBottom.addItem(this.wndNavItemLicense);

		// Stack the drawer sections vertically with separators between them
		VerticalLayout wndDrawerLayout = new VerticalLayout(wndNavTop, this.navSeparator(),
				wndNavRules, this.navSeparator(),
				wndNavContent, this.navSeparator(),
				wndNavTools, this.navSeparator(),
				wndNavSettings, this.navSeparator(),
				wndNavBottom);
		wndDrawerLayout.setPadding(false);
		// With spacing on, each section and separator is separated by the layout's default gap,
		// while padding stays off.
		wndDrawerLayout.setSpacing(true);
		// The top offset uses the button-height variable and falls back to 2.25rem when the theme
		// does not define it.
		wndDrawerLayout.getStyle().set("padding-top", "var(--vaadin-button-height, 2.25rem)");
		this.addToDrawer(wndDrawerLayout);
	}
}
