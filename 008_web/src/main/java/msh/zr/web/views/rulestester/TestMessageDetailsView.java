/*
 * Shows one stored rules-tester message: on each navigation beforeEnter looks up the route's
 * messageId in TestMessageStore and rebuilds the body from the returned detail. buildStateTab
 * renders a message snapshot, once for the after-processing state with its status and once for the
 * before-processing state without one. Each snapshot gets summary rows from field, then Body,
 * Headers and Attachments sub-tabs. The trace tab pairs a pre block with a button that pushes the
 * trace text into the browser clipboard. The heading and the breadcrumb always carry the same
 * text, because both are set only through setPageTitle.
 */
package msh.zr.web.views.rulestester;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import msh.app.lib.Attachment;
import msh.app.lib.MimeHeader;
import msh.app.lib.rulestester.TestMessageProtection;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.TestMessageStore;
import msh.zr.web.views.Breadcrumb;
import msh.zr.web.views.HtmlPreviewNoticeLine;
import msh.zr.web.views.MainLayout;

/**
 * Read-only inspection page for one stored test message. The route parameter
 * {@code messageId} is resolved to a {@link TestMessageDetail} through
 * {@link TestMessageStore#findDetail(String)}.
 *
 * <p>The heading identifies the message (its subject when present, otherwise the
 * stored id). The Before/After processing panes show sent date, size, the parsed
 * identity (from, to, cc, bcc, subject), the protection when the body is protected,
 * headers, attachments and the HTML and text bodies; the After pane also shows the
 * status. The processing trace renders in a pre block beneath a Copy-to-clipboard
 * action. An unknown id yields a not-found notice.
 */
@Route(value = "rules-tester/details/:messageId", layout = MainLayout.class)
@PageTitle("Test Message Details - MSH Zimbra Rules")
@PermitAll
public class TestMessageDetailsView
		extends VerticalLayout
		implements BeforeEnterObserver {

	/**
	 * Sent dates are formatted in the zone they carry, e.g. 2024-03-05T14:07:09+01:00 shows as
	 * "2024-03-05 14:07:09" with no zone suffix.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Injected through the constructor and read only in beforeEnter; the view keeps no message
	 * state of its own between entries.
	 */
	private final TestMessageStore testMessageStore;

	/**
	 * The page heading.
	 */
	private final H2 wndTitle = new H2();

	/**
	 * The current breadcrumb: the page title.
	 */
	private final Span wndBreadcrumbCurrent = new Span();

	/**
	 * The body: the message tabs, or a not-found notice.
	 */
	private final VerticalLayout wndBody = new VerticalLayout();

	/**
	 * Builds only the fixed frame: the help header around the title, the breadcrumb back to
	 * RulesTesterView, and an empty body that beforeEnter fills. The body is expanded so the tab
	 * sheets inside it can take the remaining height.
	 */
	public TestMessageDetailsView(final TestMessageStore testMessageStore) {
		super();
		this.testMessageStore = testMessageStore;
		this.setSizeFull();
		wndBody.setSizeFull();
		wndBody.setPadding(false);
		wndBody.setSpacing(false);
		this.add(OnlineHelpLinks.header(this.wndTitle, ZrHelpPage.RULES_TESTER),
				new Breadcrumb().link("Rules Tester", RulesTesterView.class).current(this.wndBreadcrumbCurrent),
				wndBody);
		this.expand(wndBody);
	}

	@Override
	public void beforeEnter(final BeforeEnterEvent event) {
		// Clears whatever an earlier entry added, so a re-entered view shows one message rather
		// than stacking tab sheets.
		wndBody.removeAll();

		// A missing route parameter becomes an empty id, which is still passed to the store;
		// whatever the store returns for it decides between the not-found notice and the tabs.
		final String messageId = event.getRouteParameters().get("messageId").orElse("");
		final TestMessageDetail detail = testMessageStore.findDetail(messageId).orElse(null);
		if (Objects.isNull(detail)) {
			setPageTitle("Message not found");
			wndBody.add(new Span("Message not found."));
			return;
		}

		// From here on the detail is non-null, so label, the after and before snapshots and the
		// trace can be read without further checks.
		setPageTitle(label(detail));

		final TabSheet wndTabSheet = new TabSheet();
		wndTabSheet.setSizeFull();
		// The after-processing tab is added first, so the TabSheet opens on it; only this tab
		// receives the status, and the null status passed for the before tab suppresses the Status
		// row there.
		wndTabSheet.add("After processing", buildStateTab(detail.after(), detail.sentDate(), detail.status()));
		wndTabSheet.add("Before processing", buildStateTab(detail.before(), detail.sentDate(), null));
		wndTabSheet.add("Processing trace", buildTracePane(detail.trace()));
		wndBody.add(wndTabSheet);
		wndBody.expand(wndTabSheet);
	}

	private void setPageTitle(final String text) {
		this.wndTitle.setText(text);
		this.wndBreadcrumbCurrent.setText(text);
	}

	private String formatSentDate(final java.time.ZonedDateTime sentDate) {
		if (Objects.isNull(sentDate)) {
			return "";
		}

		return DATE_FORMAT.format(sentDate);
	}

	private HorizontalLayout statusField(final String status) {
		final Span wndName = new Span("Status");
		wndName.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)").set("min-width", "120px");

		final Span wndValue = new Span(Objects.isNull(status) ? "" : status);
		wndValue.getStyle().set("font-weight", "600").set("color", statusColor(status));

		final HorizontalLayout row = new HorizontalLayout(wndName, wndValue);
		row.setSpacing(true);

		return row;
	}

	/**
	 * Matching is done on the upper-cased status, so "tempfail" and "TEMPFAIL" both get the red
	 * color. Any value outside the five listed, and a null status, use the normal text color.
	 */
	private String statusColor(final String status) {
		if (Objects.isNull(status)) {
			return "var(--vaadin-text-color, #1f1f26)";
		}

		return switch (status.toUpperCase()) {
			case "ACCEPT", "CONTINUE" ->
				"var(--aura-green-text, #1a7f37)";
			case "REJECT", "DISCARD", "TEMPFAIL" ->
				"var(--aura-red-text, #b42318)";
			default ->
				"var(--vaadin-text-color, #1f1f26)";
		};
	}

	/**
	 * The Protection row appears only when the snapshot's protection differs from NONE. The Size
	 * row shows the raw byte count, e.g. 2048 becomes "2048 bytes". Null identity values render as
	 * empty rows, because field replaces null with "".
	 */
	private Component buildStateTab(
			final MessagePicture picture, final java.time.ZonedDateTime sentDate, final String status) {
		final VerticalLayout wndSummary = new VerticalLayout();
		wndSummary.setPadding(true);
		wndSummary.setSpacing(false);
		if (Objects.nonNull(status)) {
			wndSummary.add(statusField(status));
		}
		wndSummary.add(field("Sent", formatSentDate(sentDate)));
		wndSummary.add(field("Size", picture.size() + " bytes"));
		wndSummary.add(field("From", picture.from()));
		wndSummary.add(field("To", picture.to()));
		wndSummary.add(field("Cc", picture.cc()));
		wndSummary.add(field("Bcc", picture.bcc()));
		wndSummary.add(field("Subject", picture.subject()));
		if (picture.protection() != TestMessageProtection.NONE) {
			wndSummary.add(field("Protection", picture.protection().getLabel()));
		}

		final TabSheet wndSubTabs = new TabSheet();
		wndSubTabs.setSizeFull();
		wndSubTabs.add("Body", buildBodyPane(picture));
		wndSubTabs.add(countedLabel("Headers", picture.headers()), buildHeadersGrid(picture));
		wndSubTabs.add(countedLabel("Attachments", picture.attachments()), buildAttachmentsPane(picture));

		final VerticalLayout wndLayout = new VerticalLayout(wndSummary, wndSubTabs);
		wndLayout.setSizeFull();
		wndLayout.setPadding(false);
		wndLayout.setSpacing(false);
		wndLayout.expand(wndSubTabs);

		return wndLayout;
	}

	/**
	 * Builds sub-tab captions with an item count, e.g. three headers give "Headers (3)". A null
	 * collection counts as 0, so the tab still shows.
	 */
	private String countedLabel(final String name, final java.util.Collection<?> items) {
		return String.format("%s (%d)", name, Objects.isNull(items) ? 0 : items.size());
	}

	private HorizontalLayout field(final String name, final String value) {
		final Span wndName = new Span(name);
		wndName.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)").set("min-width", "120px");
		final Span wndValue = new Span(Objects.isNull(value) ? "" : value);
		final HorizontalLayout row = new HorizontalLayout(wndName, wndValue);
		row.setSpacing(true);
		return row;
	}

	/**
	 * Tabs are offered only for bodies with non-blank content, but at least one is always shown.
	 * For example, blank HTML with text present gives showHtml false and a lone Text tab. With
	 * neither body present, both flags become true, both tabs appear and the HTML pane is shown
	 * first.
	 */
	private Component buildBodyPane(final MessagePicture picture) {
		final boolean hasHtml = hasContent(picture.html());
		final boolean hasText = hasContent(picture.text());
		final boolean showHtml = hasHtml || !hasText;
		final boolean showText = hasText || !hasHtml;

		final VerticalLayout wndHtmlPane = buildHtmlPane(picture.html());
		final VerticalLayout wndTextPane = buildTextPane(picture.text());
		final VerticalLayout wndFirstPane = showHtml ? wndHtmlPane : wndTextPane;

		final VerticalLayout wndContent = new VerticalLayout(wndFirstPane);
		wndContent.setSizeFull();
		wndContent.setPadding(false);
		wndContent.setSpacing(false);
		wndContent.expand(wndFirstPane);

		final Tab wndTabHtml = new Tab("Html");
		final Tab wndTabText = new Tab("Text");
		final Tabs wndTabs = new Tabs();
		if (showHtml) {
			wndTabs.add(wndTabHtml);
		}
		if (showText) {
			wndTabs.add(wndTabText);
		}
		wndTabs.setWidthFull();
		// Swaps the single pane inside wndContent instead of stacking both. Any selection other
		// than the Text tab, including none, falls back to the HTML pane.
		wndTabs.addSelectedChangeListener(event -> {
			final VerticalLayout pane = event.getSelectedTab() == wndTabText ? wndTextPane : wndHtmlPane;
			wndContent.removeAll();
			wndContent.add(pane);
			wndContent.expand(pane);
		});

		final VerticalLayout wndLayout = new VerticalLayout(wndContent, wndTabs);
		wndLayout.setSizeFull();
		wndLayout.setPadding(false);
		wndLayout.setSpacing(false);
		wndLayout.expand(wndContent);

		return wndLayout;
	}

	private boolean hasContent(final String body) {
		return Objects.nonNull(body) && !body.isBlank();
	}

	private VerticalLayout buildHtmlPane(final String html) {
		final Div wndHtml = new Div();
		wndHtml.setWidthFull();
		wndHtml.getStyle().set("border", "1px solid var(--vaadin-border-color, #c2c2cc)").set("border-radius", "var(--vaadin-radius-m, 8px)").set("padding", "1rem").set("background", "var(--aura-background-color, #ffffff)").set("box-sizing", "border-box").set("max-width", "100%").set("overflow-x", "auto").set("overflow-wrap", "anywhere");
		wndHtml.setHeightFull();
		final IFrame wndFrame = new IFrame();
		wndFrame.setSizeFull();
		wndFrame.getStyle().set("border", "none");
		// The empty sandbox value applies every iframe restriction defined by HTML, so scripts,
		// forms and plugins in the message markup do not run. The markup goes in through srcdoc,
		// so no URL is loaded.
		wndFrame.getElement().setAttribute("sandbox", "");
		wndFrame.getElement().setAttribute("srcdoc", Objects.isNull(html) ? "" : html);
		wndHtml.add(wndFrame);
		final VerticalLayout wndPane = scrollable(wndHtml);
		wndPane.addComponentAsFirst(HtmlPreviewNoticeLine.create());

		return wndPane;
	}

	private Grid<MimeHeader> buildHeadersGrid(final MessagePicture picture) {
		final Grid<MimeHeader> grid = new Grid<>();
		grid.addColumn(MimeHeader::getName).setHeader("Name").setAutoWidth(true);
		grid.addColumn(MimeHeader::getValue).setHeader("Value").setAutoWidth(true);
		// The headers are copied into a fresh list, and a null list becomes an empty grid, so the
		// grid never holds the snapshot's own collection.
		grid.setItems(Objects.isNull(picture.headers()) ? new java.util.ArrayList<>() : new java.util.ArrayList<>(picture.headers()));
		grid.setSizeFull();

		return grid;
	}

	private VerticalLayout buildAttachmentsPane(final MessagePicture picture) {
		final java.util.ArrayList<Attachment> attachments = Objects.isNull(picture.attachments()) ? new java.util.ArrayList<>() : new java.util.ArrayList<>(picture.attachments());

		final Grid<Attachment> grid = new Grid<>();
		grid.<String> addColumn(Attachment::fileName).setHeader("File name").setAutoWidth(true);
		grid.<String> addColumn(Attachment::contentType).setHeader("Content type").setAutoWidth(true);
		grid.<Integer> addColumn(Attachment::size).setHeader("Size (bytes)").setAutoWidth(true);
		grid.setItems(attachments);
		grid.setSizeFull();

		final VerticalLayout pane = new VerticalLayout();
		pane.setSizeFull();
		pane.setPadding(true);
		pane.setSpacing(false);

		// With no attachments the pane shows a notice instead of an empty grid; the grid built
		// above is then never added.
		if (attachments.isEmpty()) {
			final Span wndNone = new Span("No attachments.");
			wndNone.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
			pane.add(wndNone);
		}
		else {
			pane.add(grid);
			pane.expand(grid);
		}

		return pane;
	}

	private VerticalLayout buildTracePane(final String trace) {
		final Button wndButtonCopy = new Button("Copy to clipboard", VaadinIcon.COPY.create());
		// The trace is captured when the tab is built, so the button copies that exact text, with
		// null turned into an empty string.
		wndButtonCopy.addClickListener(
				event -> copyToClipboard(
						Objects.isNull(trace) ? "" : trace));

		final HorizontalLayout wndBar = new HorizontalLayout(wndButtonCopy);
		wndBar.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
		wndBar.setWidthFull();

		final VerticalLayout wndScroller = new VerticalLayout(traceContent(trace));
		wndScroller.setWidthFull();
		wndScroller.setPadding(false);
		wndScroller.setSpacing(false);
		// A zero minimum height together with flex 1 1 auto lets this box shrink below the height
		// of its content. A long trace then scrolls inside the pane instead of stretching the page
		// beneath the button bar.
		wndScroller.setMinHeight("0");
		wndScroller.getStyle().set("flex", "1 1 auto").set("overflow", "auto");

		final VerticalLayout pane = new VerticalLayout(wndBar, wndScroller);
		pane.setSizeFull();
		pane.setPadding(true);
		pane.setSpacing(false);
		pane.expand(wndScroller);

		return pane;
	}

	/**
	 * Shared by the trace tab and the plain-text body. pre-wrap keeps the line breaks but also
	 * wraps long lines, and overflow-wrap anywhere breaks unbroken tokens so the block stays
	 * within its width.
	 */
	private Pre traceContent(final String content) {
		final Pre wndPre = new Pre(Objects.isNull(content) ? "" : content);
		wndPre.setWidthFull();
		wndPre.getStyle().set("font-family", "monospace").set("white-space", "pre-wrap").set("overflow-wrap", "anywhere").set("box-sizing", "border-box").set("max-width", "100%").set("margin", "0").set("padding", "1rem").set("border", "1px solid var(--vaadin-border-color, #c2c2cc)").set("border-radius", "var(--vaadin-radius-m, 8px)").set("background", "var(--aura-background-color, #ffffff)");
		return wndPre;
	}

	private VerticalLayout buildTextPane(final String content) {
		final Pre wndPre = traceContent(content);

		final VerticalLayout pane = new VerticalLayout(wndPre);
		pane.setSizeFull();
		pane.setPadding(true);
		pane.setSpacing(false);
		pane.getStyle().set("overflow", "auto");

		return pane;
	}

	private VerticalLayout scrollable(final Component content) {
		final VerticalLayout pane = new VerticalLayout(content);
		pane.setSizeFull();
		pane.setPadding(true);
		pane.setSpacing(false);
		pane.getStyle().set("overflow", "auto");

		return pane;
	}

	/**
	 * Runs in the browser through the Clipboard API; the text goes in as the $0 argument, so it is
	 * never pasted into the script source.
	 */
	private void copyToClipboard(final String text) {
		UI.getCurrent()
				.getPage()
				.executeJs("navigator.clipboard.writeText($0)", text);
	}

	/**
	 * Uses the after-processing subject, falling back to the stored id and then to "Message". For
	 * example, a subject of spaces with id "abc" gives "abc".
	 */
	private String label(final TestMessageDetail detail) {
		final String subject = detail.after().subject();
		if (Objects.nonNull(subject) && !subject.isBlank()) {
			return subject;
		}

		return Objects.isNull(detail.messageId()) ? "Message" : detail.messageId();
	}
}
