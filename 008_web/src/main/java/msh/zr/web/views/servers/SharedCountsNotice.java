/*
 * The notice stays hidden until refresh receives a non-empty list of server names, which it joins
 * into one sentence. The trailing link or hint after it is fixed at construction from the viewer's
 * admin role.
 */
package msh.zr.web.views.servers;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.RouterLink;

import java.util.List;

import msh.zr.web.security.Roles;
import msh.zr.web.views.NoticeStyle;

/// Amber notice naming the servers whose message counts are not shared.
public class SharedCountsNotice extends Div {

    public static final String ID = "shared-counts-notice";

    static final String ADMINISTRATOR_HINT = " An administrator can see why on the Servers page.";

    private final Span wndSpanText = new Span();

    /// A notice whose closing sentence matches who is actually watching.
    public SharedCountsNotice() {
        this(Roles.isAdmin());
    }

    SharedCountsNotice(boolean admin) {
        setId(ID);
        add(wndSpanText);
        if (admin) {
            add(new Span(" See "), new RouterLink("Servers", ServersView.class), new Span("."));
        } else {
            add(new Span(ADMINISTRATOR_HINT));
        }
        NoticeStyle.amber(this);
        setVisible(false);
    }

    public void refresh(List<String> serversNotSharing) {
        // For ["a", "b"] the text reads "Message counts are not shared with a, b, so message-count
        // limits hold on each of them." A single name gets "that server" instead, and an empty
        // list clears the text.
        wndSpanText.setText(serversNotSharing.isEmpty() ? "" :
                "Message counts are not shared with %s, so message-count limits hold on %s alone"
                        .formatted(String.join(", ", serversNotSharing),
                                serversNotSharing.size() == 1 ? "that server" : "each of them") + ".");
        setVisible(!serversNotSharing.isEmpty());
    }

    /**
     * Returns only the sentence set by refresh, not the fixed link or hint that follows it.
     */
    public String getText() {
        return wndSpanText.getText();
    }
}
