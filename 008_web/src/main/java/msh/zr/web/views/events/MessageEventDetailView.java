/*
 * Renders one message chosen by the serverId and eventId route parameters, which EventsHistoryView
 * supplies when a row is clicked. Each entry clears the body, parses the parameters and asks
 * EventsHistoryService.findDetail. It then shows an error line, a not-found line, or a tab sheet
 * built from the summary, trace and body helpers. The breadcrumb span, created once in the header,
 * is rewritten on every entry to match what is shown. Text passes through null-to-empty guards, so
 * missing values render as blank rather than as "null".
 */
package msh.zr.web.views.events;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteAlias;
import com.vaadin.flow.router.RouterLink;

import jakarta.annotation.security.PermitAll;

import java.util.Objects;
import java.util.Optional;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.node.NodeException;
import msh.zr.web.service.EventsHistoryService;
import msh.zr.web.views.MainLayout;

/**
 * A single message: the summary, the processing trace and, when the server recorded them, both bodies.
 */
@Route(value = "message-history/:serverId/:eventId", layout = MainLayout.class)
@RouteAlias(value = "events-history/:serverId/:eventId", layout = MainLayout.class)
@PageTitle("Message - MSH Zimbra Rules")
@PermitAll
public class MessageEventDetailView extends VerticalLayout implements BeforeEnterObserver {

  /**
   * These names must match the :serverId and :eventId placeholders in both route paths;
   * EventsHistoryView uses them to build its navigation parameters.
   */
  public static final String SERVER_ID = "serverId";
  public static final String EVENT_ID = "eventId";

  private final EventsHistoryService service;

  /**
   * Placed in the header once by the constructor, then only its text changes in beforeEnter.
   */
  private final Span wndBreadcrumbCurrent = new Span();
  private final VerticalLayout wndBody = new VerticalLayout();

  /**
   * Builds the header with a breadcrumb back to the list; content is filled in on
   * each entry depending on route parameters.
   */
  public MessageEventDetailView(EventsHistoryService service) {
    this.service = service;
    setSizeFull();
    setPadding(false);
    setSpacing(false);

    wndBody.setSizeFull();
    wndBody.setPadding(false);
    wndBody.setSpacing(false);

    add(OnlineHelpLinks.header(buildHeader(), ZrHelpPage.MESSAGE_HISTORY), wndBody);
    expand(wndBody);
  }

  @Override
  public void beforeEnter(BeforeEnterEvent event) {
    // Without this, content left from an earlier entry into the same instance would stay above the
    // new content.
    wndBody.removeAll();

    Optional<String> serverId = event.getRouteParameters().get(SERVER_ID);
    Optional<Long> eventId = parseEventId(event);

    MessageEventDetail detail = null;
    try {
      // If either parameter is missing, or the event id is not a number, the service is not called
      // and the not-found branch below handles it.
      detail = (serverId.isPresent() && eventId.isPresent())
          ? service.findDetail(serverId.get(), eventId.get()).orElse(null)
          : null;
    } catch (NodeException ex) {
      // The return skips the not-found check, so an unreachable server is never reported as a
      // missing message.
      wndBreadcrumbCurrent.setText("Server did not answer");
      wndBody.add(new Span("The server that has this message did not answer: " + ex.getMessage()));
      return;
    }

    // A null here covers both bad route parameters and an empty result from findDetail.
    if (Objects.isNull(detail)) {
      wndBreadcrumbCurrent.setText("Message not found");
      wndBody.add(new Span("Message not found. The server may have been removed, or it no longer keeps this message."));
      return;
    }

    MessageEventItem summary = detail.summary();
    wndBreadcrumbCurrent.setText(crumbLabel(summary));

    TabSheet wndTabSheet = new TabSheet();
    wndTabSheet.setSizeFull();
    wndTabSheet.add("Summary", buildSummaryTab(summary));
    // Summary and trace tabs are always added; the trace is the only tab with a copy button, and
    // the body tabs may be left out.
    wndTabSheet.add("Processing trace", buildTextTab(detail.trace(), true));
    addBodyTab(wndTabSheet, "Body before", detail.bodyBefore(), detail.bodyBeforeStoredRemotely());
    addBodyTab(wndTabSheet, "Body after", detail.bodyAfter(), detail.bodyAfterStoredRemotely());
    wndBody.add(wndTabSheet);
    wndBody.expand(wndTabSheet);
  }

  /**
   * Pulls a numeric message id out of the route; empty on garbage in the URL.
   */
  private Optional<Long> parseEventId(BeforeEnterEvent event) {
    return event.getRouteParameters().get(EVENT_ID).flatMap(value -> {
      try {
        // For example "42" gives 42, while "abc" or a value past Long.MAX_VALUE throws
        // NumberFormatException and yields empty.
        return Optional.of(Long.parseLong(value));
      } catch (NumberFormatException ex) {
        return Optional.empty();
      }
    });
  }

  private HorizontalLayout buildHeader() {
    RouterLink wndEventsLink = new RouterLink("Message History", EventsHistoryView.class);
    Span wndSeparator = new Span("/");
    wndSeparator.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
    wndBreadcrumbCurrent.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");

    HorizontalLayout header = new HorizontalLayout(wndEventsLink, wndSeparator, wndBreadcrumbCurrent);
    header.setAlignItems(Alignment.CENTER);
    header.setSpacing(true);
    header.setPadding(true);
    return header;
  }

  /**
   * A column of label/value pairs for the fields of the message row.
   */
  private VerticalLayout buildSummaryTab(MessageEventItem summary) {
    VerticalLayout layout = new VerticalLayout();
    layout.setPadding(true);
    layout.setSpacing(false);
    layout.add(
        field("Time", summary.getEventTime()),
        field("Server", summary.getServerName()),
        field("Type", summary.getType()),
        field("Status", summary.getStatus()),
        field("Process time (ms)", String.valueOf(summary.getProcessTimeMs())),
        field("From", summary.getSender()),
        field("Recipients", summary.getRecipients()),
        field("Subject", summary.getSubject()),
        field("MSH-ID", summary.getMshId()),
        field("QueueID", summary.getQueueId())
    );
    return layout;
  }

  /**
   * A label-value pair in one row, label set to secondary color; missing values
   * degrade to empty string so the detail view never renders "null".
   */
  private HorizontalLayout field(String name, String value) {
    Span wndName = new Span(name);
    wndName.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)").set("min-width", "160px");
    // A null value becomes an empty span.
    Span wndValue = new Span(Optional.ofNullable(value).orElse(""));
    HorizontalLayout row = new HorizontalLayout(wndName, wndValue);
    row.setSpacing(true);
    return row;
  }

  /**
   * Adds a body tab only if there is something to show - either the body itself
   * or a note that it was stored on the server but could not be read.
   */
  private void addBodyTab(TabSheet tabs, String title, String body, boolean storedRemotely) {
    // A body with text wins; a blank body stored remotely gets a notice instead; a blank body not
    // stored remotely gets no tab at all.
    if (isNotBlank(body)) {
      tabs.add(title, buildTextTab(body, false));
    } else if (storedRemotely) {
      tabs.add(title, buildTextTab("The message was stored on the server, but it could not be read from there. The server may not have answered, or the file was removed.", false));
    }
  }

  /**
   * A scrollable pre block that fills the tab, optionally with a copy button
   * (used for the processing trace).
   */
  private VerticalLayout buildTextTab(String content, boolean withCopy) {
    // The same null-safe text feeds both the pre block and the copy button, so the clipboard gets
    // exactly what is displayed.
    String text = Optional.ofNullable(content).orElse("");

    Pre wndPre = new Pre(text);
    wndPre.getStyle()
        .set("white-space", "pre-wrap")
        .set("overflow-wrap", "anywhere")
        .set("font-family", "monospace")
        .set("font-size", "var(--aura-font-size-s, 13px)")
        .set("margin", "0");

    VerticalLayout wndScroller = new VerticalLayout(wndPre);
    wndScroller.setPadding(false);
    wndScroller.setSpacing(false);
    wndScroller.setSizeFull();
    // The scroller takes the overflow, so a long trace scrolls inside the tab while the copy bar
    // above it stays in view.
    wndScroller.getStyle().set("overflow", "auto");

    VerticalLayout wndLayout = new VerticalLayout();
    wndLayout.setSizeFull();
    wndLayout.setPadding(false);
    wndLayout.setSpacing(false);

    if (withCopy) {
      Button wndButtonCopy = new Button("Copy to clipboard", VaadinIcon.COPY.create());
      wndButtonCopy.addClickListener(e -> copyToClipboard(text));
      HorizontalLayout wndBar = new HorizontalLayout(wndButtonCopy);
      // Pushes the copy button to the right edge of the full-width bar.
      wndBar.setJustifyContentMode(JustifyContentMode.END);
      wndBar.setWidthFull();
      wndBar.setPadding(true);
      wndLayout.add(wndBar);
    }

    wndLayout.add(wndScroller);
    wndLayout.expand(wndScroller);
    return wndLayout;
  }

  private void copyToClipboard(String text) {
    // The text is passed as an argument, so quotes and newlines in it need no escaping.
    UI.getCurrent().getPage().executeJs("navigator.clipboard.writeText($0)", text);
  }

  private String crumbLabel(MessageEventItem summary) {
    String subject = orEmpty(summary.getSubject());
    // A null or whitespace-only subject such as "  " gives the breadcrumb "Message".
    return subject.isBlank() ? "Message" : subject;
  }

  private String orEmpty(String value) {
    return Optional.ofNullable(value).orElse("");
  }

  private boolean isNotBlank(String value) {
    return Objects.nonNull(value) && !value.isBlank();
  }
}
