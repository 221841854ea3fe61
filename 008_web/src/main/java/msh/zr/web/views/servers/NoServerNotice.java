package msh.zr.web.views.servers;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.RouterLink;

import msh.zr.web.demo.DemoMode;
import msh.zr.web.security.Roles;
import msh.zr.web.views.NoticeStyle;

/// Amber notice shown while no server is configured and demo mode is off.
public class NoServerNotice extends Div {

    public static final String ID = "no-server-notice";

    static final String TEXT =
            "No server is configured, so rules are not applied to any mail.";

    static final String SERVERS_PAGE_HINT =
            " Add one with Add Server. The server of this host is added by itself once its "
                    + "node service has started.";

    static final String ADMINISTRATOR_HINT = " An administrator can add one.";

    /// A notice whose second sentence matches who is actually watching.
    public static NoServerNotice forDashboard() {
        // The role decides the second sentence: admins get a link to the Servers page, and
        // everyone else is told an administrator can add a server.
        return new NoServerNotice(Roles.isAdmin(), false);
    }

    /// The Servers page itself, where the answer is to add one there.
    public static NoServerNotice forServersPage() {
        // On the Servers page the admin flag has no effect, because onServersPage is checked
        // first.
        return new NoServerNotice(true, true);
    }

    NoServerNotice(boolean admin, boolean onServersPage) {
        setId(ID);
        add(new Span(TEXT));
        if (onServersPage) {
            add(new Span(SERVERS_PAGE_HINT));
        } else if (admin) {
            add(new Span(" Add one on the "), new RouterLink("Servers", ServersView.class), new Span(" page."));
        } else {
            add(new Span(ADMINISTRATOR_HINT));
        }
        NoticeStyle.amber(this);
        // Hidden until refresh decides; the constructor never shows it.
        setVisible(false);
    }

    public void refresh(boolean anyServer) {
        // Demo mode hides the notice even when no server exists.
        setVisible(!anyServer && !DemoMode.enabled());
    }
}
