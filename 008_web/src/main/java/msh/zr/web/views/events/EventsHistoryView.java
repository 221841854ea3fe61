/*
 * Shows a grid of message events fetched from EventsHistoryService, narrowed by a search text and
 * an optional server, and extends it page by page. Route entry and every toolbar action call
 * refresh, which reloads the server list, clears the rows and problems and passes the first page
 * to show. The footer button calls loadOlder, which hands the stored continuation to the service
 * and passes the resulting page to show. show is the one place that merges rows into the list
 * behind the grid's data provider, re-sorts them, keeps the next continuation and updates the
 * problems line, the older button and the count.
 */
package msh.zr.web.views.events;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteAlias;
import com.vaadin.flow.router.RouteParameters;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import msh.zr.web.demo.DemoMode;
import msh.zr.web.demo.DemoNotice;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.EventsHistoryService;
import msh.zr.web.service.EventsHistoryService.EventServer;
import msh.zr.web.service.EventsHistoryService.EventsPage;
import msh.zr.web.views.MainLayout;

/**
 * Message history: the messages that went through the MTA, newest first, loaded page by page.
 */
@Route(value = "message-history", layout = MainLayout.class)
@RouteAlias(value = "events-history", layout = MainLayout.class)
@PageTitle("Message History - MSH Zimbra Rules")
@PermitAll
public class EventsHistoryView extends VerticalLayout implements BeforeEnterObserver {

  private final EventsHistoryService service;
  /**
   * The grid's data provider wraps this list directly, so it is changed in place and the grid only
   * sees the changes after dataProvider.refreshAll in show.
   */
  private final List<MessageEventItem> items = new ArrayList<>();
  private final ListDataProvider<MessageEventItem> dataProvider = new ListDataProvider<>(items);
  private final Grid<MessageEventItem> wndGrid = new Grid<>();
  private final TextField wndTextFieldSearch = new TextField();
  private final ComboBox<EventServer> wndComboBoxServer = new ComboBox<>();
  private final Span wndSpanProblems = new Span();
  private final Span wndTotal = new Span();
  private final Button wndButtonOlder = new Button("Load older messages", VaadinIcon.ANGLE_DOWN.create());

  // Continuation for the next, older page; empty when everything has been loaded.
  private Optional<EventsHistoryService.OlderEvents> older = Optional.empty();
  // Collected across the loaded pages; cleared on refresh.
  private final Set<String> problems = new LinkedHashSet<>();

  /**
   * Wires the grid and toolbar; data is loaded on entry and via Refresh.
   */
  public EventsHistoryView(EventsHistoryService service) {
    this.service = service;
    setSizeFull();

    wndTotal.addClassName("secondary-text");
    wndSpanProblems.getStyle().set("color", "var(--vaadin-text-color-error, #c4314b)");
    wndSpanProblems.setVisible(false);

    wndButtonOlder.addClickListener(e -> loadOlder());

    buildGrid();

    if (DemoMode.enabled()) {
      add(DemoNotice.bar("Demo", "This table stays empty in the demo. On a live server, with diagnostic logging enabled, it lists the messages going through the MTA."));
    }
    add(OnlineHelpLinks.header("Message History", ZrHelpPage.MESSAGE_HISTORY), buildToolbar(), wndSpanProblems, wndGrid, buildFooter());
    expand(wndGrid);
  }

  @Override
  public void beforeEnter(BeforeEnterEvent event) {
    // Entry always loads unfiltered, whatever text is in the search field, but a server picked
    // earlier is kept if it still exists.
    refresh(null);
  }

  private HorizontalLayout buildToolbar() {
    wndComboBoxServer.setPlaceholder("All servers");
    wndComboBoxServer.setClearButtonVisible(true);
    wndComboBoxServer.setItemLabelGenerator(EventServer::name);
    wndComboBoxServer.setWidth("180px");
    wndComboBoxServer.addValueChangeListener(e -> {
      // refresh itself calls setValue on this box, which fires a server-side change; acting only
      // on client changes stops refresh from re-triggering itself.
      if (e.isFromClient()) {
        refresh(wndTextFieldSearch.getValue());
      }
    });

    wndTextFieldSearch.setPlaceholder("MSH-ID / QueueID / From / Subject");
    wndTextFieldSearch.setClearButtonVisible(true);
    wndTextFieldSearch.setValueChangeMode(com.vaadin.flow.data.value.ValueChangeMode.ON_CHANGE);
    wndTextFieldSearch.setWidth("260px");

    Button wndButtonSearch = new Button("Search", VaadinIcon.SEARCH.create());
    wndButtonSearch.addClickListener(e -> refresh(wndTextFieldSearch.getValue()));
    wndTextFieldSearch.addKeyPressListener(Key.ENTER, e -> refresh(wndTextFieldSearch.getValue()));
    // Only a value that becomes null or blank, such as after the clear button, reloads here;
    // non-blank text waits for Search or Enter.
    wndTextFieldSearch.addValueChangeListener(e -> {
      if (Objects.isNull(e.getValue()) || e.getValue().isBlank()) {
        refresh(null);
      }
    });

    Button wndButtonRefresh = new Button("Refresh", VaadinIcon.REFRESH.create());
    wndButtonRefresh.addClickListener(e -> refresh(wndTextFieldSearch.getValue()));

    HorizontalLayout toolbar = new HorizontalLayout(wndComboBoxServer, wndTextFieldSearch, wndButtonSearch, wndButtonRefresh);
    toolbar.setAlignItems(Alignment.CENTER);
    toolbar.setPadding(true);
    toolbar.setSpacing(true);
    return toolbar;
  }

  private HorizontalLayout buildFooter() {
    HorizontalLayout footer = new HorizontalLayout(wndTotal, wndButtonOlder);
    footer.setAlignItems(Alignment.CENTER);
    return footer;
  }

  private void buildGrid() {
    wndGrid.addColumn(MessageEventItem::getType).setHeader("Type").setWidth("90px").setFlexGrow(0);
    wndGrid.addColumn(MessageEventItem::getEventTime).setHeader("Date").setAutoWidth(true);
    wndGrid.addColumn(MessageEventItem::getServerName).setHeader("Server").setAutoWidth(true);
    wndGrid.addColumn(MessageEventItem::getSender).setHeader("From").setAutoWidth(true);
    wndGrid.addColumn(MessageEventItem::getSubject).setHeader("Subject").setAutoWidth(true);
    wndGrid.addColumn(MessageEventItem::getMshId).setHeader("MSH-ID").setAutoWidth(true);
    wndGrid.addColumn(MessageEventItem::getQueueId).setHeader("QueueID").setAutoWidth(true);
    wndGrid.addColumn(MessageEventItem::getProcessTimeMs).setHeader("Time (ms)")
        .setTextAlign(ColumnTextAlign.END).setWidth("100px").setFlexGrow(0);
    wndGrid.addColumn(MessageEventItem::getStatus).setHeader("Status").setWidth("110px").setFlexGrow(0);

    wndGrid.setDataProvider(dataProvider);
    wndGrid.setSizeFull();
    wndGrid.addClassName("clickable-rows");
    wndGrid.addItemClickListener(e -> openDetail(e.getItem()));
  }

  private void openDetail(MessageEventItem item) {
    // The event id travels as text and is parsed back to a Long by MessageEventDetailView; the
    // server id lets it ask the right server.
    UI.getCurrent().navigate(MessageEventDetailView.class,
        new RouteParameters(java.util.Map.of(
            MessageEventDetailView.SERVER_ID, item.getServerId(),
            MessageEventDetailView.EVENT_ID, String.valueOf(item.getId()))));
  }

  private void refresh(String filter) {
    List<EventServer> servers = service.servers();
    // The selection is read before the items are replaced and set again afterwards, and only if
    // the fresh list still contains it; otherwise the search covers every server.
    Optional<EventServer> selected = Optional.ofNullable(wndComboBoxServer.getValue()).filter(servers::contains);
    wndComboBoxServer.setItems(servers);
    selected.ifPresent(wndComboBoxServer::setValue);
    // With zero or one server there is nothing to choose between, so the picker is hidden.
    wndComboBoxServer.setVisible(servers.size() > 1);

    // Clearing here makes the first page replace the rows; loadOlder skips this step, so its pages
    // are added to what is shown.
    items.clear();
    problems.clear();
    show(service.search(filter, selected.map(EventServer::id)));
  }

  /**
   * When no continuation is left this does nothing; the button is hidden in that state anyway.
   */
  private void loadOlder() {
    // The filter and the server are held by the continuation - there is nothing to repeat here.
    older.map(service::older).ifPresent(this::show);
  }

  private void show(EventsPage page) {
    items.addAll(page.events());
    // The whole list is re-sorted after each append, so the order holds across all loaded pages
    // and not just within one page.
    items.sort(EventsHistoryService.NEWEST_FIRST);
    older = page.older();

    // Because problems is a LinkedHashSet, a message repeated by several pages is shown once, in
    // the order first seen.
    problems.addAll(page.problems());
    wndSpanProblems.setText(String.join(" ", problems));
    wndSpanProblems.setVisible(!problems.isEmpty());

    dataProvider.refreshAll();
    wndGrid.deselectAll();

    wndButtonOlder.setVisible(older.isPresent());
    // After pages of 50 and 30 rows with a continuation left, the label reads "Shown: 80"; once
    // the continuation is empty it reads "Total: 80".
    wndTotal.setText(older.isPresent() ? "Shown: " + items.size() : "Total: " + items.size());
  }
}
