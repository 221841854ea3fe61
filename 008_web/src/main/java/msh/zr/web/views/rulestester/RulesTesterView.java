/*
 * Shows the stored test messages in a grid backed by a local list. Selection is tracked with
 * checkboxes and a set of message ids, not with the grid's own selection. The constructor builds
 * the toolbar and grid, then loads every message from the store. The remove actions change the
 * store, the list and the id set together, then refresh the grid, the buttons and the total. The
 * compose actions build a seed message and place it in the shared seed holder before navigating to
 * the compose view. Clicking any cell outside the checkbox column opens the details view for that
 * message id.
 */
package msh.zr.web.views.rulestester;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteParameters;

import jakarta.annotation.security.PermitAll;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.rulestester.TestMessage;
import msh.app.lib.userattributes.UserAttributes;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.ComposeSeedHolder;
import msh.zr.web.service.TestMessageStore;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.MainLayout;

@Route(value = "rules-tester", layout = MainLayout.class)
@PageTitle("Rules Tester - MSH Zimbra Rules")
@PermitAll
public class RulesTesterView extends VerticalLayout {

  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  /**
   * The data provider wraps this same list, so changes made to it appear in the grid only after
   * refreshAll or refreshItem.
   */
  private final List<TestMessage> items = new ArrayList<>();
  private final ListDataProvider<TestMessage> dataProvider = new ListDataProvider<>(items);
  private final Grid<TestMessage> wndGrid = new Grid<>();
  private final Button wndButtonReply = new Button("Reply...", VaadinIcon.REPLY.create());
  private final Button wndButtonRemove = new Button("Remove selected", VaadinIcon.TRASH.create());
  /**
   * Ids of ticked rows. They decide each checkbox's initial value, the row highlight, and whether
   * Reply and Remove are enabled.
   */
  private final Set<String> selectedIds = new HashSet<>();
  private final Span wndTotal = new Span();

  private final TestMessageStore testMessageStore;
  private final ComposeSeedHolder composeSeedHolder;
  private final UserAttributesService userAttributesService;

  public RulesTesterView(TestMessageStore testMessageStore,
                         ComposeSeedHolder composeSeedHolder,
                         UserAttributesService userAttributesService) {
    this.testMessageStore = testMessageStore;
    this.composeSeedHolder = composeSeedHolder;
    this.userAttributesService = userAttributesService;

    setSizeFull();

    wndTotal.addClassName("secondary-text");
    add(
        OnlineHelpLinks.header("Rules Tester", ZrHelpPage.RULES_TESTER),
        buildToolbar(),
        wndGrid,
        wndTotal
    );
    expand(wndGrid);

    // The grid gets its data provider before reloadFromStore fills the list and sets the button
    // states and total.
    buildGrid();
    reloadFromStore();
  }

  private void reloadFromStore() {
    items.clear();
    items.addAll(testMessageStore.getAll());
    // Old ids are dropped so that none refers to a message missing from the reloaded list.
    selectedIds.clear();
    dataProvider.refreshAll();
    updateActionButtons();
    updateTotal();
  }

  private HorizontalLayout buildToolbar() {
    MenuBar wndMenuBarNew = new MenuBar();
    MenuItem wndMenuItemNew = wndMenuBarNew.addItem("New message");
    SubMenu wndSubMenu = wndMenuItemNew.getSubMenu();
    wndSubMenu.addItem("Random incoming...", e -> openRandomIncoming());
    wndSubMenu.addItem("Random internal...", e -> openRandomInternal());
    wndSubMenu.addItem("Random outgoing...", e -> openRandomOutgoing());
    wndSubMenu.addSeparator();
    wndSubMenu.addItem("Custom...", e -> openCustom());

    wndButtonReply.setEnabled(false);
    wndButtonReply.addClickListener(e -> openReply());

    wndButtonRemove.setEnabled(false);
    wndButtonRemove.addClickListener(e -> removeSelected());

    Button wndButtonRemoveAll = new Button("Remove All", VaadinIcon.TRASH.create());
    wndButtonRemoveAll.addClickListener(e -> removeAllMessages());

    HorizontalLayout toolbar = new HorizontalLayout(wndMenuBarNew, wndButtonReply, wndButtonRemove, wndButtonRemoveAll);
    toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
    toolbar.setPadding(true);

    return toolbar;
  }

  private void updateActionButtons() {
    // Reply needs exactly one ticked message, while Remove needs at least one.
    wndButtonReply.setEnabled(selectedIds.size() == 1);
    wndButtonRemove.setEnabled(!selectedIds.isEmpty());
  }

  private List<TestMessage> selectedMessages() {
    // Results follow grid order, and ids with no matching item are skipped.
    return items.stream().filter(m -> selectedIds.contains(m.messageId())).toList();
  }

  private void removeSelected() {
    // This runs before items is filtered because selectedMessages reads items; in the other order
    // nothing would be removed from the store.
    selectedMessages().forEach(m -> testMessageStore.remove(m.messageId()));
    items.removeIf(m -> selectedIds.contains(m.messageId()));
    selectedIds.clear();
    dataProvider.refreshAll();
    updateActionButtons();
    updateTotal();
  }

  private void removeAllMessages() {
    testMessageStore.clear();
    items.clear();
    selectedIds.clear();
    dataProvider.refreshAll();
    updateActionButtons();
    updateTotal();
  }

  private void updateTotal() {
    wndTotal.setText("Total: " + items.size());
  }

  private void buildGrid() {
    // The column reference is kept so the click listener can recognise clicks in the checkbox
    // column.
    Grid.Column<TestMessage> wndCheckboxColumn = wndGrid
        .addComponentColumn(m -> rowCheckbox(m))
        .setAutoWidth(true)
        .setFlexGrow(0);

    wndGrid
        .addColumn(m -> Objects.isNull(m.sentDate()) ? "" : DATE_FORMAT.format(m.sentDate()))
        .setHeader("Sent")
        .setWidth("180px")
        .setFlexGrow(0);

    wndGrid
        .addColumn(TestMessage::from)
        .setHeader("From")
        .setAutoWidth(true);

    wndGrid
        .addColumn(TestMessage::to)
        .setHeader("To")
        .setAutoWidth(true);

    wndGrid
        .addColumn(TestMessage::subject)
        .setHeader("Subject")
        .setAutoWidth(true);

    wndGrid
        .addColumn(TestMessage::status)
        .setHeader("Status")
        .setWidth("120px")
        .setFlexGrow(0);

    wndGrid.setDataProvider(dataProvider);
    wndGrid.setSizeFull();
    wndGrid.setSelectionMode(Grid.SelectionMode.NONE);
    wndGrid.addClassName("clickable-rows");

    // Ticked rows get the "selected-row" part name; the checkbox listener refreshes the row so
    // this follows each change.
    wndGrid.setPartNameGenerator(m -> selectedIds.contains(m.messageId()) ? "selected-row" : null);

    // Clicks on the checkbox column toggle selection; anywhere else opens the details
    wndGrid.addItemClickListener(e -> {
      // Without this check, ticking a checkbox would also navigate away to the details view.
      if (e.getColumn() != wndCheckboxColumn) {
        openDetails(e.getItem());
      }
    });
  }

  private Checkbox rowCheckbox(TestMessage item) {
    // The checkbox is created each time its row renders, so its initial state comes from
    // selectedIds.
    Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.messageId()));
    wndCheckbox.addValueChangeListener(e -> {
      if (Boolean.TRUE.equals(e.getValue())) {
        selectedIds.add(item.messageId());
      } else {
        selectedIds.remove(item.messageId());
      }
      dataProvider.refreshItem(item);
      updateActionButtons();
    });
    return wndCheckbox;
  }

  private void openDetails(TestMessage item) {
    // The details view is addressed only by the "messageId" route parameter.
    UI.getCurrent().navigate(TestMessageDetailsView.class, new RouteParameters("messageId", item.messageId()));
  }

  private void openRandomIncoming() {
    List<String> userEmails = listUserEmails();
    TestMessage seed = seed(
        "external.sender@gmail.com",
        pickRandom(userEmails, "user@example.com"),
        "Random subject for incoming test message.",
        "Hi,\n\nThis is incoming message.\n\nBye."
    );
    openCompose(seed);
  }

  private void openRandomInternal() {
    List<String> userEmails = listUserEmails();
    String from = pickRandom(userEmails, "user.a@example.com");
    // An internal message prefers a recipient other than the sender. With one user, that user is
    // both sender and recipient; with no users, the two placeholder addresses are used.
    String to = pickRandomExcept(userEmails, from, "user.b@example.com");
    TestMessage seed = seed(
        from,
        to,
        "Random subject for internal test message.",
        "Hi,\n\nThis is internal message.\n\nBye."
    );
    openCompose(seed);
  }

  private void openRandomOutgoing() {
    List<String> userEmails = listUserEmails();
    TestMessage seed = seed(
        pickRandom(userEmails, "user@example.com"),
        "external.recipient@gmail.com",
        "Random subject for outgoing test message.",
        "Hi,\n\nThis is outgoing message.\n\nBye."
    );
    openCompose(seed);
  }

  /**
   * Users with a null or blank email are skipped, so if none remain, the random openers use their
   * fallbacks.
   */
  private List<String> listUserEmails() {
    return userAttributesService.list().stream()
        .map(UserAttributes::email)
        .filter(e -> Objects.nonNull(e) && !e.isBlank())
        .toList();
  }

  private String pickRandom(List<String> values, String fallback) {
    if (values.isEmpty()) {
      return fallback;
    }
    return values.get(ThreadLocalRandom.current().nextInt(values.size()));
  }

  private String pickRandomExcept(List<String> values, String exclude, String fallback) {
    // The comparison ignores case. If nothing remains, an empty input gives the fallback;
    // otherwise every value matched, and exclude itself is returned (["a@x"] with exclude "A@x"
    // gives "A@x").
    List<String> filtered = values.stream().filter(v -> !v.equalsIgnoreCase(exclude)).toList();
    if (filtered.isEmpty()) {
      return values.isEmpty() ? fallback : exclude;
    }
    return filtered.get(ThreadLocalRandom.current().nextInt(filtered.size()));
  }

  private void openCustom() {
    openCompose(seed("", "", "", ""));
  }

  private void openReply() {
    // Only the first ticked message in grid order is used. If the store has no detail for its id,
    // nothing opens. The reply swaps the from and to of the after picture.
    selectedMessages().stream().findFirst()
        .flatMap(summary -> testMessageStore.findDetail(summary.messageId()))
        .ifPresent(detail -> {
          MessagePicture after = detail.after();

          String subject = Objects.isNull(after.subject()) ? "" : after.subject();
          // "Re: " is added only once: "Hi" becomes "Re: Hi", "Re: Hi" stays, and a null subject
          // gives "Re: ". The check is case-sensitive, so "RE: Hi" becomes "Re: RE: Hi".
          String replySubject = subject.startsWith("Re: ") ? subject : "Re: " + subject;

          String attribution = replyAttribution(detail.sentDate(), after.from());
          // The HTML part stays empty when the original HTML is null or blank, but the text part
          // always gets the quoted original.
          String replyHtml = nullToEmpty(after.html()).isBlank()
              ? ""
              : replyHtml(attribution, after.html());

          openCompose(seed(
              after.to(),
              after.from(),
              replySubject,
              replyHtml,
              replyText(attribution, after.text())
          ));
        });
  }

  private String replyAttribution(ZonedDateTime sentDate, String from) {
    // A null or blank sender becomes "the sender". Without a date the line is just "<sender>
    // wrote:"; otherwise it is "On <yyyy/MM/dd HH:mm>, <sender> wrote:".
    String sender = Objects.isNull(from) || from.isBlank() ? "the sender" : from;
    if (Objects.isNull(sentDate)) {
      return "%s wrote:".formatted(sender);
    }

    String date = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm").format(sentDate);
    return "On %s, %s wrote:".formatted(date, sender);
  }

  private String replyHtml(String attribution, String originalHtml) {
    // Only the attribution is escaped, since an address such as "Name <a@b>" would otherwise be
    // read as a tag. The original HTML goes into the blockquote as it is.
    return "<p><br></p><p>" + escapeHtml(attribution) + "</p><blockquote>" + nullToEmpty(originalHtml) + "</blockquote>";
  }

  private String replyText(String attribution, String originalText) {
    // Each line gets "> ", so "a\nb" becomes "> a\n> b". Null or empty text has no lines and
    // yields an empty quote.
    String quoted = nullToEmpty(originalText).lines()
        .map(line -> "> " + line)
        .collect(Collectors.joining("\n"));

    // The two leading newlines leave blank lines above the attribution for the reply's own text.
    return "\n\n" + attribution + "\n" + quoted;
  }

  private String escapeHtml(String value) {
    // The ampersand is replaced first; doing it later would turn the "&lt;" just produced into
    // "&amp;lt;".
    return value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;");
  }

  private String nullToEmpty(String value) {
    return Objects.isNull(value) ? "" : value;
  }

  private TestMessage seed(String from, String to, String subject, String body) {
    // Random and custom seeds use the same body for both the HTML and the text part.
    return seed(from, to, subject, body, body);
  }

  private TestMessage seed(String from, String to, String subject, String html, String text) {
    // Each seed gets a new random UUID and the current time, with empty header and attachment
    // collections.
    return new TestMessage(
        null,
        UUID.randomUUID().toString(),
        "",
        ZonedDateTime.now(),
        from,
        to,
        "",
        "",
        subject,
        html,
        text,
        new MimeHeaderCollection(),
        new AttachmentCollection()
    );
  }

  private void openCompose(TestMessage seed) {
    composeSeedHolder.set(seed);
    UI.getCurrent().navigate(TestMessageComposeView.class);
  }
}
