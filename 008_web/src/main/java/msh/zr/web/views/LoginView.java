package msh.zr.web.views;

import com.vaadin.flow.component.login.LoginForm;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

import msh.zr.web.demo.DemoMode;
import msh.zr.web.demo.DemoNotice;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;

/**
 * The login screen. The form posts to Spring Security's form login at "login", which
 * VaadinSecurityConfigurer sets up; a failed login comes back with "?error". It has no layout,
 * because MainLayout needs a signed-in user.
 */
@Route(value = "login", autoLayout = false)
@PageTitle("Login - MSH Zimbra Rules")
@AnonymousAllowed
public class LoginView extends VerticalLayout implements BeforeEnterObserver {

	private final LoginForm wndLoginForm = new LoginForm();

	public LoginView () {
		setSizeFull();
		setAlignItems(Alignment.CENTER);
		setJustifyContentMode(JustifyContentMode.CENTER);

		wndLoginForm.setAction("login");
		wndLoginForm.setForgotPasswordButtonVisible(false);

		if (DemoMode.enabled()) {
			// The public demo site shows its credentials above the form.
			var wndNotice = DemoNotice.bar("Demo", "User name: " + DemoMode.LOGIN_USERNAME,
					"Password: " + DemoMode.LOGIN_PASSWORD);
			wndNotice.setMaxWidth("360px");
			add(wndNotice);
		}
		var wndHeader = OnlineHelpLinks.header("Example Mail Rules", ZrHelpPage.LOG_IN);
		wndHeader.setMaxWidth("360px");
		add(wndHeader, wndLoginForm);
	}

	@Override
	public void beforeEnter (BeforeEnterEvent event) {
		// Spring Security redirects a failed login to "login?error".
		wndLoginForm.setError(event.getLocation().getQueryParameters().getParameters().containsKey("error"));
	}
}
