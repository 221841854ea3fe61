package msh.zr.web.views.servers;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import jakarta.annotation.security.RolesAllowed;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import msh.zr.core.ZrApp;
import msh.zr.core.node.NodeStatus;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.node.NodeState;
import msh.zr.web.node.ThresholdShareState;
import msh.zr.web.service.ServersService;
import msh.zr.web.views.MainLayout;

/**
 * Lets the administrator manage the servers: shows each server with its
 * state, version, milter state, license and last contact, and adds and
 * removes servers.
 *
 * <p>The page polls every few seconds so state changes are shown without
 * reloading the page.
 */
@Route(value = "servers", layout = MainLayout.class)
@PageTitle("Servers - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class ServersView extends VerticalLayout implements BeforeEnterObserver {

	/** Date and time shown for the last contact with a host. */
	private static final DateTimeFormatter CONTACT_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

	/** How often (in milliseconds) the page checks the states. */
	private static final int REFRESH_MS = 5_000;

	static final String COUNTS_NOT_SHARED = "Counts not shared";

	private final ServersService serversService;
	private final List<ServerItem> items = new ArrayList<>();
	private final ListDataProvider<ServerItem> dataProvider = new ListDataProvider<>(items);
	private final Grid<ServerItem> wndGrid = new Grid<>();
	/**
	 * The selection is kept as ids rather than items because every reload replaces the item
	 * objects with fresh ones from the service.
	 */
	private final Set<String> selectedIds = new HashSet<>();
	private final Span wndTotal = new Span();
	private final NoServerNotice wndNoticeNoServer = NoServerNotice.forServersPage();

	private MenuItem wndMenuItemRemove;
	private Registration pollRegistration;

	/**
	 * Builds the view.
	 *
	 * @param serversService the service backing the page, not {@code null}.
	 */
	public ServersView(ServersService serversService) {
		this.serversService = serversService;
		setSizeFull();

		wndTotal.addClassName("secondary-text");

		add(OnlineHelpLinks.header("Servers", ZrHelpPage.SERVERS),
				wndNoticeNoServer, buildToolbar(), wndGrid, wndTotal);
		expand(wndGrid);

		buildGrid();
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Entering the page clears the selection; the poll calls reload directly and keeps it.
		refresh();
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		UI ui = attachEvent.getUI();
		ui.setPollInterval(REFRESH_MS);
		// The listener is removed again in onDetach; a view that is attached again registers a new
		// one here.
		pollRegistration = ui.addPollListener(e -> reload());
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		Optional.ofNullable(pollRegistration).ifPresent(Registration::remove);
		pollRegistration = null;
		// A value of -1 turns polling off, so the browser stops polling once the page is left.
		detachEvent.getUI().setPollInterval(-1);
		super.onDetach(detachEvent);
	}

	private HorizontalLayout buildToolbar() {
		final Button wndButtonAdd = new Button("Add Server...", VaadinIcon.PLUS.create());
		wndButtonAdd.addClickListener(e -> openAddDialog());

		final Button wndButtonSync = new Button("Sync Now", VaadinIcon.REFRESH.create());
		wndButtonSync.setTooltipText("Checks every server now and sends what it is missing");
		wndButtonSync.addClickListener(e -> {
			// The notification appears right away, before any result; the states change on the
			// following polls.
			serversService.syncNow();
			Notification.show("Checking the servers.", 3_000, Notification.Position.BOTTOM_START);
		});

		final MenuBar wndMenuBarActions = new MenuBar();
		MenuItem actionsRoot = wndMenuBarActions.addItem("Actions");
		wndMenuItemRemove = actionsRoot.getSubMenu()
				.addItem("Remove", e -> removeSelected());
		// This must run after wndMenuItemRemove is assigned. At this point items is still empty,
		// so Remove starts disabled.
		updateToolbar();

		HorizontalLayout toolbar = new HorizontalLayout(wndButtonAdd, wndButtonSync, wndMenuBarActions);
		toolbar.setAlignItems(Alignment.CENTER);
		toolbar.setPadding(true);
		return toolbar;
	}

	private void buildGrid() {
		wndGrid.addComponentColumn(item -> rowCheckbox(item))
				.setAutoWidth(true)
				.setFlexGrow(0);
		wndGrid.addColumn(ServerItem::name).setHeader("Name").setAutoWidth(true);
		wndGrid.addColumn(ServerItem::address).setHeader("Address").setAutoWidth(true);
		wndGrid.addComponentColumn(item -> stateBadge(item))
				.setHeader("State").setAutoWidth(true);
		// Servers without a status show an empty cell in this and the next two columns.
		wndGrid.addColumn(item -> item.state().status().map(s -> s.version()).orElse(""))
				.setHeader("Version").setAutoWidth(true);
		wndGrid.addColumn(item -> item.state().status()
				.map(s -> s.milterListening() ? "Running" : "Not running").orElse(""))
				.setHeader("Milter").setAutoWidth(true);
		wndGrid.addColumn(item -> item.state().status().map(ServersView::license).orElse(""))
				.setHeader("License").setAutoWidth(true);
		wndGrid.addColumn(item -> item.state().lastContact().map(CONTACT_FORMAT::format).orElse(""))
				.setHeader("Last contact").setAutoWidth(true);
		wndGrid.setDataProvider(dataProvider);
		wndGrid.setSizeFull();
		// Grid selection is switched off; the checkbox column and selectedIds take its place so
		// the selection survives the item objects being replaced.
		wndGrid.setSelectionMode(Grid.SelectionMode.NONE);
		wndGrid.setPartNameGenerator(item -> selectedIds.contains(item.id()) ? "selected-row" : null);
	}

	private Checkbox rowCheckbox(ServerItem item) {
		// The value is read from selectedIds because the grid rebuilds this checkbox on every
		// refresh of the row.
		Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.id()));
		wndCheckbox.addValueChangeListener(e -> {
			// Boolean.TRUE.equals treats a null value as unchecked.
			if (Boolean.TRUE.equals(e.getValue())) {
				selectedIds.add(item.id());
			} else {
				selectedIds.remove(item.id());
			}
			// Refreshing the row runs the part name generator again, so the row highlight follows
			// the checkbox.
			dataProvider.refreshItem(item);
			updateToolbar();
		});
		return wndCheckbox;
	}

	private List<ServerItem> selectedItems() {
		// The result keeps the grid order, and ids without a matching item are ignored.
		return items.stream().filter(item -> selectedIds.contains(item.id())).toList();
	}

	private void updateToolbar() {
		wndMenuItemRemove.setEnabled(!selectedItems().isEmpty());
	}

	private void refresh() {
		selectedIds.clear();
		reload();
	}

	/** Reloads the hosts and their live state, keeping the selection. */
	private void reload() {
		// items backs dataProvider, so it is refilled in place instead of being replaced, and
		// refreshAll must follow for the grid to see the change.
		items.clear();
		items.addAll(serversService.getServers());
		// Ids of servers that disappeared since the last load are dropped here, so a removed host
		// can no longer count as selected or keep Remove enabled. Ids still present survive the
		// poll.
		selectedIds.retainAll(items.stream().map(ServerItem::id).toList());
		dataProvider.refreshAll();
		// The columns use auto width, which is measured from the current rows; without this,
		// longer names or versions loaded later would be cut off.
		wndGrid.recalculateColumnWidths();
		updateToolbar();
		wndTotal.setText("Total: " + items.size());
		wndNoticeNoServer.refresh(!items.isEmpty());
	}

	/**
	 * Returns the license id of the host, "Present" when the license has no
	 * id, or "Missing" when the host holds no complete license.
	 */
	static String license(NodeStatus status) {
		// Both the id and the key must be present; otherwise the result is "Missing" even when one
		// of them exists. With both present and an id of null or "  ", the result is "Present".
		if (status.licenseIdPresent() && status.licenseKeyPresent()) {
			return Optional.ofNullable(status.licenseId()).filter(id -> !id.isBlank()).orElse("Present");
		}
		return "Missing";
	}

	/**
	 * Builds the colored state badge of a host with a details dialog. When
	 * the counts of the host are not shared, the red share badge follows
	 * the state one, so both problems show at once.
	 */
	private Component stateBadge(ServerItem item) {
		final NodeState state = item.state();
		final Span wndSpanState = new Span(state.phase().getLabel());
		wndSpanState.addClassNames("server-state", stateClass(state.phase()));

		final List<Detail> details = new ArrayList<>();
		details.add(detail("Address", item.address()));
		details.add(detail("State", state.phase().getLabel()));
		state.status().map(s -> detail("Server version", s.version())).ifPresent(details::add);
		// The web admin version is listed only for a version mismatch, where it can be compared
		// with the server version above.
		if (state.phase() == NodeState.Phase.VERSION_MISMATCH) {
			details.add(detail("Web admin version", ZrApp.version().toString(3)));
		}
		details.add(detail("Last contact",
				state.lastContact().map(CONTACT_FORMAT::format).orElse("Never")));

		ZrHelpPage helpPage = state.phase() == NodeState.Phase.VERSION_MISMATCH
				? ZrHelpPage.SERVERS_VERSION_MISMATCH : ZrHelpPage.SERVERS_STATES;
		final Component wndState = withDetails(wndSpanState, state.message(),
				() -> openDetails("Server " + item.name(), details, state.message(), helpPage));
		// Without a shares problem the cell holds the state badge alone.
		if (!item.shares().isProblem()) {
			return wndState;
		}
		HorizontalLayout wndLayoutCell = new HorizontalLayout(wndState, sharesBadge(item));
		wndLayoutCell.setAlignItems(Alignment.CENTER);
		wndLayoutCell.setSpacing(false);
		// Spacing is off and the gap is set directly, with 0.5rem as the fallback when the
		// variable is undefined.
		wndLayoutCell.getStyle().set("gap", "var(--vaadin-gap, 0.5rem)");
		return wndLayoutCell;
	}

	/** Builds the red counts-not-shared badge of a host that missed its shares. */
	private Component sharesBadge(ServerItem item) {
		final ThresholdShareState shares = item.shares();
		final Span wndSpanShares = new Span(COUNTS_NOT_SHARED);
		wndSpanShares.addClassNames("server-state", "server-state-problem");
		final List<Detail> details = List.of(
				detail("Address", item.address()),
				detail("Last shared",
						shares.lastShared().map(CONTACT_FORMAT::format).orElse("Never")),
				detail("Effect", "Message-count limits hold on this server alone"));
		return withDetails(wndSpanShares, shares.message(),
				() -> openDetails("Shared counts of " + item.name(), details, shares.message(),
						ZrHelpPage.SERVERS_SHARED_COUNTS));
	}

	/**
	 * Makes the badge clickable and adds an information icon that opens a
	 * dialog with the full details when a message exists. State and shares
	 * badges share this rendering.
	 *
	 * @param wndSpanBadge the badge text to render.
	 * @param message the message the badge explains, blank when there is
	 *                none.
	 * @param openDetails the action opening the dialog with the details.
	 * @return the badge alone when there is no message, otherwise the badge
	 *         together with an information icon in one cell.
	 */
	private static Component withDetails(Span wndSpanBadge, String message, Runnable openDetails) {
		// The message must not be null. With a blank message the badge stays plain and has no
		// click action.
		if (message.isBlank()) {
			return wndSpanBadge;
		}
		wndSpanBadge.getStyle().setCursor("pointer");
		wndSpanBadge.addClickListener(e -> openDetails.run());
		Icon wndIconDetails = VaadinIcon.INFO_CIRCLE_O.create();
		wndIconDetails.setSize("1rem");
		wndIconDetails.setColor("var(--vaadin-text-color-secondary, #6b6b76)");
		// The icon keeps its size when the column is narrow.
		wndIconDetails.getStyle().set("flex-shrink", "0");
		wndIconDetails.getStyle().setCursor("pointer");
		wndIconDetails.getElement().setAttribute("title", "Show details");
		wndIconDetails.getElement().setAttribute("aria-label", "Show details");
		wndIconDetails.getElement().setAttribute("role", "button");
		// tabindex 0 makes the icon reachable by keyboard, and role and aria-label describe it to
		// screen readers.
		wndIconDetails.getElement().setAttribute("tabindex", "0");
		wndIconDetails.addClickListener(e -> openDetails.run());
		// The filter limits the key handler to Enter and space, so moving focus with Tab does not
		// open the dialog.
		wndIconDetails.getElement().addEventListener("keydown", e -> openDetails.run())
				.setFilter("event.key === 'Enter' || event.key === ' '");

		HorizontalLayout wndLayoutCell = new HorizontalLayout(wndSpanBadge, wndIconDetails);
		wndLayoutCell.setAlignItems(Alignment.CENTER);
		wndLayoutCell.setSpacing(false);
		wndLayoutCell.getStyle().set("gap", "var(--vaadin-gap, 0.5rem)");
		return wndLayoutCell;
	}

	private static Detail detail(String label, String value) {
		return new Detail(label, value);
	}

	/**
	 * Opens a dialog with labeled details and the full message text of a
	 * state or a shares problem.
	 *
	 * @param title the dialog title.
	 * @param details the labeled values shown as a form.
	 * @param message the full message text shown below the details.
	 * @param helpPage the help page the Help button of the dialog leads
	 *                 to, not {@code null}.
	 */
	private void openDetails(String title, List<Detail> details, String message,
			ZrHelpPage helpPage) {
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle(title);
		wndDialog.setWidth("560px");

		FormLayout wndFormLayoutDetails = new FormLayout();
		// A minimum width of "0" with one column keeps label and value pairs stacked at every
		// dialog width.
		wndFormLayoutDetails.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
		details.forEach(detail -> wndFormLayoutDetails.addFormItem(new Span(detail.value()), detail.label()));

		Pre wndPreMessage = new Pre(message);
		wndPreMessage.setWidthFull();
		// pre-wrap keeps the line breaks of the message but wraps long lines inside the 560px
		// dialog.
		wndPreMessage.getStyle()
				.set("white-space", "pre-wrap")
				.set("word-break", "break-word")
				.set("margin", "0")
				.set("box-sizing", "border-box")
				.set("padding", "0.5rem 0.75rem")
				.set("border", "1px solid var(--vaadin-border-color-secondary, #e3e3e8)")
				.set("border-radius", "var(--vaadin-radius-m, 0.375rem)")
				.set("font-size", "var(--aura-font-size-s, 0.875rem)");

		Span wndSpanDetailsLabel = new Span("Details");
		wndSpanDetailsLabel.getStyle().set("font-weight", "600");

		VerticalLayout wndContent = new VerticalLayout(
				wndFormLayoutDetails, wndSpanDetailsLabel, wndPreMessage);
		wndContent.setPadding(false);
		wndDialog.add(wndContent);

		Button wndButtonClose = new Button("Close", e -> wndDialog.close());
		wndButtonClose.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndDialog.getFooter().add(wndButtonClose);
		OnlineHelpLinks.addToDialog(wndDialog, helpPage);
		wndDialog.open();
	}

	private static String stateClass(NodeState.Phase phase) {
		return switch (phase) {
		case UP_TO_DATE -> "server-state-ok";
		case CHECKING, SYNCING, BEHIND -> "server-state-busy";
		// The switch has no default, so adding a new phase fails to compile until it is given a
		// class here.
		case OFFLINE, UNAUTHORIZED, CERTIFICATE_CHANGED, VERSION_MISMATCH, FAILED -> "server-state-problem";
		};
	}

	/** A labeled details value shown in the details dialog. */
	private record Detail(String label, String value) {
	}

	/** Asks for confirmation and removes the selected hosts. */
	private void removeSelected() {
		// The list is taken when Remove is chosen, so the confirmation removes exactly the servers
		// named in its message.
		List<ServerItem> selected = selectedItems();
		if (selected.isEmpty()) {
			return;
		}
		String message = selected.size() == 1
				? "Are you sure you want to remove server \"" + selected.get(0).name() + "\"?"
				: "Are you sure you want to remove " + selected.size() + " servers?";
		confirm(message, () -> {
			selected.stream().map(ServerItem::id).forEach(serversService::removeServer);
			showSuccess(selected.size() == 1 ? "Server removed." : "Servers removed.");
			// refresh clears the selection, since the removed ids no longer exist.
			refresh();
		});
	}

	/**
	 * Opens <em>Add Server</em>. The dialog closes only once the server has
	 * been added; otherwise it stays open with the problem shown.
	 */
	private void openAddDialog() {
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Add Server");
		wndDialog.setWidth("420px");

		TextField wndTextFieldName = new TextField("Name");
		wndTextFieldName.setWidthFull();
		wndTextFieldName.setHelperText("How the server is shown here, for example mta1.");

		TextField wndTextFieldHost = new TextField("Host");
		wndTextFieldHost.setWidthFull();
		wndTextFieldHost.setHelperText("Host name or IP address of the MTA host.");

		IntegerField wndIntegerFieldPort = new IntegerField("Port");
		wndIntegerFieldPort.setWidthFull();
		wndIntegerFieldPort.setMin(1);
		wndIntegerFieldPort.setMax(65535);
		// The field may return null when it is empty or holds no valid number; that value goes to
		// portProblem unchanged.
		wndIntegerFieldPort.setValue(ServersService.DEFAULT_PORT);

		PasswordField wndPasswordFieldToken = new PasswordField("Token");
		wndPasswordFieldToken.setWidthFull();
		wndPasswordFieldToken.setHelperText("The content of etc/node.token on that host. The server is checked when it is added.");

		VerticalLayout wndContent = new VerticalLayout(wndTextFieldName, wndTextFieldHost,
				wndIntegerFieldPort, wndPasswordFieldToken);
		wndContent.setPadding(false);
		wndContent.setSpacing(false);
		wndDialog.add(wndContent);

		Button wndButtonAdd = new Button("Add");
		wndButtonAdd.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonAdd.addClickListener(e -> {
			if (addServer(wndTextFieldName, wndTextFieldHost, wndIntegerFieldPort, wndPasswordFieldToken)) {
				wndDialog.close();
			}
		});

		Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonCancel, wndButtonAdd);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.SERVERS_ADD_SERVER);
		wndDialog.open();
	}

	/**
	 * Validates and adds the server; false keeps the dialog open with the
	 * problem already shown on the field.
	 */
	private boolean addServer(TextField nameField, TextField hostField, IntegerField portField,
			PasswordField tokenField) {
		// All four checks run before the results are combined, so every invalid field shows its
		// problem at once instead of only the first one.
		boolean nameValid = markProblem(nameField, serversService.nameProblem(nameField.getValue()));
		boolean hostValid = markProblem(hostField, serversService.hostProblem(hostField.getValue()));
		boolean portValid = markProblem(portField, serversService.portProblem(portField.getValue()));
		boolean tokenValid = markProblem(tokenField, serversService.tokenProblem(tokenField.getValue()));
		if (nameValid && hostValid && portValid && tokenValid) {
			// The address check runs only when all fields are valid, and its problem is shown on
			// the host field.
			if (!markProblem(hostField,
					serversService.addressProblem(hostField.getValue(), portField.getValue()))) {
				return false;
			}
			try {
				ServerItem added = serversService.addServer(nameField.getValue(), hostField.getValue(),
						portField.getValue(), tokenField.getValue());
				showSuccess("Server \"" + added.name() + "\" added. Sending it the settings.");
			} catch (IllegalStateException | IllegalArgumentException ex) {
				showError("The server could not be added: " + ex.getMessage());
				return false;
			}
			refresh();
			return true;
		}
		return false;
	}

	/** Shows an error notification in the middle of the page. */
	private void showError(String message) {
		Notification.show(message, 8_000, Notification.Position.MIDDLE)
				.addThemeVariants(NotificationVariant.LUMO_ERROR);
	}

	/**
	 * Marks a field invalid with the problem shown next to it, or valid.
	 *
	 * @return whether the field is valid.
	 */
	private static boolean markProblem(HasValidation field, Optional<String> problem) {
		// When there is no problem, the old error message is left in place but hidden by the valid
		// state.
		field.setInvalid(problem.isPresent());
		problem.ifPresent(field::setErrorMessage);
		return problem.isEmpty();
	}

	/** Asks for confirmation and runs the action when Yes is chosen. */
	private void confirm(String message, Runnable onConfirm) {
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Confirm");
		wndDialog.add(new Span(message));

		Button wndButtonYes = new Button("Yes", e -> {
			// The dialog is closed before the action runs, so any dialog or notification the
			// action opens is not covered by it.
			wndDialog.close();
			onConfirm.run();
		});
		wndButtonYes.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
		Button wndButtonNo = new Button("No", e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonNo, wndButtonYes);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.SERVERS);
		wndDialog.open();
	}

	private void showSuccess(String message) {
		Notification.show(message, 3000, Notification.Position.BOTTOM_START)
				.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
	}
}
