/*
 * Shows stored templates in a grid next to a preview of the selected one, with placeholders filled
 * in from a chosen user's attributes. refresh reloads the shared items list behind the grid's data
 * provider and reloads the user combo box. It restores the preview user from the session and
 * clears the selection. Selection changes enable the Edit, Clone and Remove items and call
 * updatePreview, and a combo change stores the user id in the session before rendering again. Edit
 * navigates to a route chosen by template type, while clone and remove call TemplatesService and
 * then refresh.
 */
package msh.zr.web.views.templates;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.splitlayout.SplitLayout;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinSession;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.app.lib.variables.userattributes.UserAttributeVariablesBuilder;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.ContextService;
import msh.zr.web.service.HtmlTemplateSanitizer;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.service.UserAttributesService;
import msh.zr.web.views.HtmlPreviewNoticeLine;
import msh.zr.web.views.InUseDialog;
import msh.zr.web.views.MainLayout;

@Route(value = "templates", layout = MainLayout.class)
@PageTitle("Templates - MSH Zimbra Rules")
@PermitAll
public class TemplatesView extends VerticalLayout implements BeforeEnterObserver {
	/**
	 * Session attribute holding the id of the preview user, so the choice is kept across visits to
	 * this route within one session.
	 */
	private static final String PREVIEW_USER_SESSION_KEY = "templates.preview.user.id";

	private final TemplatesService templatesService;
	private final UserAttributesService userAttributesService;
	private final ContextService contextService;
	private final HtmlTemplateSanitizer sanitizer;
	// ---------------------------------------------------------------------------------------------
	private final List<TemplateItem> items = new ArrayList<>();
	/**
	 * ListDataProvider uses items as its backing collection, so refresh changes the list in place
	 * and then calls refreshAll instead of giving the grid a new provider.
	 */
	private final ListDataProvider<TemplateItem> dataProvider = new ListDataProvider<>(items);
	private final Grid<TemplateItem> wndGrid = new Grid<>();
	private final IFrame wndHtmlPreview = new IFrame();
	private final Pre wndTextPreview = new Pre();
	private final TabSheet wndPreviewTabSheet = new TabSheet();
	private final VerticalLayout wndPreviewEmpty = new VerticalLayout();
	private final MenuBar wndMenuBarAdd = new MenuBar();
	private final MenuBar wndMenuBarActions = new MenuBar();
	private final ComboBox<UserAttributes> wndComboBoxPreviewUser = new ComboBox<>();
	/**
	 * Set in buildPreview and stays null until that runs; updatePreview shows or hides it together
	 * with the preview tabs.
	 */
	private HorizontalLayout wndPreviewUserRow;
	/**
	 * These four menu items are set in buildToolbar; onSelectionChanged and refresh switch them on
	 * and off, so both need the toolbar to be built first.
	 */
	private MenuItem wndMenuItemEdit;
	private MenuItem wndMenuItemClone;
	private MenuItem wndMenuItemRemove;
	private MenuItem wndMenuItemRemoveAll;

	public TemplatesView(TemplatesService templatesService, UserAttributesService userAttributesService,
			ContextService contextService, HtmlTemplateSanitizer sanitizer) {
		this.templatesService = templatesService;
		this.userAttributesService = userAttributesService;
		this.contextService = contextService;
		this.sanitizer = sanitizer;
		setSizeFull();
		// buildGrid only registers the selection listener, and the listener's fields are all set
		// before beforeEnter calls refresh, which is what first fills the grid.
		buildGrid();
		var wndSplitLayout = buildSplitLayout();
		add(OnlineHelpLinks.header("Templates", ZrHelpPage.TEMPLATES), buildToolbar(), wndSplitLayout);
		expand(wndSplitLayout);
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Runs on every navigation to this route, so coming back from the wizard, designer or
		// import routes reloads the templates and users from the services.
		refresh();
	}

	// =============================================================================================
	// UI BUILD METHODS
	// =============================================================================================

	// ---------------------------------------------------------------------------------------------
	private HorizontalLayout buildToolbar() {
		var addRoot = wndMenuBarAdd.addItem(buildAddMenuLabel());
		var addMenu = addRoot.getSubMenu();
		// These routes carry no id and open an empty form; formRoute adds the template id to the
		// same paths for editing.
		addMenu.addItem("Signature wizard...", e -> UI.getCurrent().navigate("templates/wizard"));
		addMenu.addItem("Designer...", e -> UI.getCurrent().navigate("templates/designer"));
		addMenu.addItem("Import from files...", e -> UI.getCurrent().navigate("templates/import"));
		// ---- Actions menu with sub-menu ------------------------------------------------
		var actionsRoot = wndMenuBarActions.addItem("Actions");
		var subMenu = actionsRoot.getSubMenu();
		wndMenuItemEdit = subMenu.addItem("Edit...", e -> editSelected());
		wndMenuItemClone = subMenu.addItem("Clone...", e -> cloneSelected());
		subMenu.addSeparator();
		wndMenuItemRemove = subMenu.addItem("Remove", e -> removeSelected());
		wndMenuItemRemoveAll = subMenu.addItem("Remove All", e -> removeAllTemplates());
		// All actions start disabled: Edit, Clone and Remove follow the grid selection, and Remove
		// All follows whether refresh loaded any templates.
		wndMenuItemEdit.setEnabled(false);
		wndMenuItemClone.setEnabled(false);
		wndMenuItemRemove.setEnabled(false);
		wndMenuItemRemoveAll.setEnabled(false);
		var toolbar = new HorizontalLayout(wndMenuBarAdd, wndMenuBarActions);
		toolbar.setAlignItems(Alignment.CENTER);
		toolbar.setPadding(true);
		return toolbar;
	}

	// ---------------------------------------------------------------------------------------------
	private HorizontalLayout buildAddMenuLabel() {
		var wndLabel = new HorizontalLayout(smallIcon(VaadinIcon.PLUS), new Span("Add Template..."));
		wndLabel.setSpacing(false);
		wndLabel.setPadding(false);
		wndLabel.setAlignItems(Alignment.CENTER);
		wndLabel.getStyle().set("gap", "4px");
		return wndLabel;
	}

	// ---------------------------------------------------------------------------------------------
	private Icon smallIcon(VaadinIcon icon) {
		var wndIcon = icon.create();
		// The CSS variable is used when the theme sets it, with 16px as the fallback size.
		wndIcon.getStyle().set("width", "var(--vaadin-icon-size, 16px)").set("height", "var(--vaadin-icon-size, 16px)");
		return wndIcon;
	}

	// ---------------------------------------------------------------------------------------------
	private SplitLayout buildSplitLayout() {
		var leftPanel = new VerticalLayout(wndGrid);
		leftPanel.setSizeFull();
		leftPanel.setPadding(false);
		leftPanel.setSpacing(false);
		leftPanel.getStyle().set("padding-right", "12px");
		var wndSplitLayout = new SplitLayout(leftPanel, buildPreview());
		wndSplitLayout.setOrientation(SplitLayout.Orientation.HORIZONTAL);
		wndSplitLayout.setSizeFull();
		// The splitter position is a percentage, so the grid takes 40% of the width and the
		// preview the remaining 60%.
		wndSplitLayout.setSplitterPosition(40.0);
		return wndSplitLayout;
	}

	// ---------------------------------------------------------------------------------------------
	private VerticalLayout buildPreview() {
		wndComboBoxPreviewUser.setPlaceholder("None");
		wndComboBoxPreviewUser.setClearButtonVisible(true);
		wndComboBoxPreviewUser.setItemLabelGenerator(userAttributes -> userLabel(userAttributes));
		wndComboBoxPreviewUser.setWidth("360px");
		// Also fires for the setValue call in refresh, so a restored or cleared user is saved back
		// to the session and the current selection is rendered again.
		wndComboBoxPreviewUser.addValueChangeListener(e -> {
			savePreviewUserSelection(e.getValue());
			updatePreview(selectedTemplate());
		});
		wndPreviewUserRow = new HorizontalLayout(new Span("Preview with user: "), wndComboBoxPreviewUser);
		wndPreviewUserRow.setAlignItems(Alignment.CENTER);
		wndPreviewUserRow.setSpacing(true);
		wndHtmlPreview.setSizeFull();
		wndHtmlPreview.getStyle().set("border", "none");
		wndHtmlPreview.getStyle().set("background", "#ffffff");
		// An empty sandbox attribute turns on every iframe restriction in HTML, so scripts, forms
		// and top-level navigation in the previewed markup are blocked.
		wndHtmlPreview.getElement().setAttribute("sandbox", "");
		var htmlWrapper = new VerticalLayout(HtmlPreviewNoticeLine.create(), wndHtmlPreview);
		htmlWrapper.setSizeFull();
		htmlWrapper.setPadding(false);
		htmlWrapper.setSpacing(false);
		htmlWrapper.expand(wndHtmlPreview);
		wndTextPreview.getStyle().set("white-space", "pre-wrap").set("overflow-wrap", "anywhere")
				.set("font-family", "monospace").set("margin", "0");
		var textWrapper = new VerticalLayout(wndTextPreview);
		textWrapper.setSizeFull();
		textWrapper.setPadding(true);
		textWrapper.getStyle().set("overflow", "auto");
		wndPreviewTabSheet.add("Html", htmlWrapper);
		wndPreviewTabSheet.add("Text", textWrapper);
		wndPreviewTabSheet.setSizeFull();
		// Hidden until a template is selected; updatePreview switches between this tab sheet and
		// wndPreviewEmpty.
		wndPreviewTabSheet.setVisible(false);
		var wndPlaceholder = new Span("Select a template to see its preview");
		wndPlaceholder.addClassName("secondary-text");
		wndPreviewEmpty.add(wndPlaceholder);
		wndPreviewEmpty.setSizeFull();
		wndPreviewEmpty.setAlignItems(Alignment.CENTER);
		wndPreviewEmpty.setJustifyContentMode(JustifyContentMode.CENTER);

		var wndPreviewContainer = new VerticalLayout(wndPreviewUserRow, wndPreviewEmpty, wndPreviewTabSheet);
		wndPreviewContainer.setSizeFull();
		wndPreviewContainer.setPadding(false);
		wndPreviewContainer.getStyle().set("padding-left", "12px");
		wndPreviewContainer.setSpacing(false);
		return wndPreviewContainer;
	}

	// ---------------------------------------------------------------------------------------------
	private void buildGrid() {
		wndGrid.addColumn(TemplateItem::getName).setHeader("Name").setAutoWidth(true).setFlexGrow(1);
		// A switch expression over the enum with no default must list every constant, so adding a
		// template type fails to compile until it gets a case here and in formRoute.
		wndGrid.addColumn(item -> switch (item.getType()) {
		case WIZARD -> "Wizard";
		case DESIGNER -> "Designer";
		case IMPORTED -> "Imported";
		}).setHeader("Type").setAutoWidth(true).setFlexGrow(0);
		wndGrid.setDataProvider(dataProvider);
		wndGrid.setSizeFull();
		// Only the first selected item is passed on, and an empty Optional means nothing is
		// selected.
		wndGrid.addSelectionListener(e -> onSelectionChanged(e.getFirstSelectedItem()));
	}

	// =============================================================================================
	// ACTIONS
	// =============================================================================================

	// ---------------------------------------------------------------------------------------------
	private void onSelectionChanged(Optional<TemplateItem> selected) {
		var hasSelection = selected.isPresent();
		wndMenuItemEdit.setEnabled(hasSelection);
		wndMenuItemClone.setEnabled(hasSelection);
		wndMenuItemRemove.setEnabled(hasSelection);
		// A null item tells updatePreview to show the placeholder instead of the tabs.
		updatePreview(selected.orElse(null));
	}

	// ---------------------------------------------------------------------------------------------
	private void updatePreview(TemplateItem item) {
		var hasSelection = Objects.nonNull(item);
		wndPreviewTabSheet.setVisible(hasSelection);
		wndPreviewUserRow.setVisible(hasSelection);
		wndPreviewEmpty.setVisible(!hasSelection);
		if (!hasSelection) {
			// Clears both views so content from the last template does not remain behind the
			// hidden tabs.
			wndHtmlPreview.getElement().setAttribute("srcdoc", "");
			wndTextPreview.setText("");
			return;
		}
		// Null HTML or text content is shown as empty.
		var html = Optional.ofNullable(item.getHtmlContent()).orElse("");
		var text = Optional.ofNullable(item.getTextContent()).orElse("");
		var user = wndComboBoxPreviewUser.getValue();
		// With no user chosen, the template is shown as stored, placeholders included.
		if (Objects.isNull(user)) {
			wndHtmlPreview.getElement().setAttribute("srcdoc", html);
			wndTextPreview.setText(text);
			return;
		}
		// A new parser is built for each render, loaded with the context, MiscVar and the chosen
		// user's variables, so the preview always reflects the current combo value.
		var parser = new VariablesParser(contextService.getContext(), null);
		parser.add(new MiscVar());
		parser.add(UserAttributeVariablesBuilder.from(user));
		wndHtmlPreview.getElement()
				.setAttribute("srcdoc", sanitizer.sanitize(parser.proceed(html, ContentFormatType.HTML)));
		wndTextPreview.setText(parser.proceed(text, ContentFormatType.TEXT));
	}

	// ---------------------------------------------------------------------------------------------
	private void savePreviewUserSelection(UserAttributes user) {
		// Only the id is stored, and passing null for a cleared combo removes the session
		// attribute.
		VaadinSession.getCurrent().setAttribute(PREVIEW_USER_SESSION_KEY, Objects.isNull(user) ? null : user.id());
	}

	// ---------------------------------------------------------------------------------------------
	private UserAttributes restorePreviewUserSelection(List<UserAttributes> users) {
		// Matching the stored id against the freshly loaded list gives the combo an instance from
		// its own items; if that user no longer exists, the result is null and the preview shows
		// no user.
		var id = (String) VaadinSession.getCurrent().getAttribute(PREVIEW_USER_SESSION_KEY);
		return Objects.isNull(id) ? null
				: users.stream().filter(user -> id.equals(user.id())).findFirst().orElse(null);
	}

	// ---------------------------------------------------------------------------------------------
	private TemplateItem selectedTemplate() {
		return wndGrid.getSelectionModel().getFirstSelectedItem().orElse(null);
	}

	// ---------------------------------------------------------------------------------------------
	private String userLabel(UserAttributes user) {
		// Joins the non-blank first and last names, then adds the e-mail in angle brackets: first
		// "A", last null, e-mail "e" gives "A <e>", and all blank gives "".
		var name = Stream.of(user.firstName(), user.lastName()).filter(
				value -> Objects.nonNull(value) && !value.isBlank()).collect(Collectors.joining(" "));
		var email = Objects.isNull(user.email()) || user.email().isBlank() ? "" : "<" + user.email() + ">";
		return Stream.of(name, email).filter(value -> !value.isBlank()).collect(Collectors.joining(" "));
	}

	// ---------------------------------------------------------------------------------------------
	private void editSelected() {
		wndGrid.getSelectionModel().getFirstSelectedItem()
				.ifPresent(item -> UI.getCurrent().navigate(formRoute(item)));
	}

	// ---------------------------------------------------------------------------------------------
	private String formRoute(TemplateItem item) {
		// Each route has the same base path as the matching Add menu entry, with the template id
		// added as the last path part.
		return switch (item.getType()) {
		case WIZARD -> "templates/wizard/" + item.getId();
		case DESIGNER -> "templates/designer/" + item.getId();
		case IMPORTED -> "templates/import/" + item.getId();
		};
	}

	// ---------------------------------------------------------------------------------------------
	private void cloneSelected() {
		wndGrid.getSelectionModel().getFirstSelectedItem().ifPresent(item -> {
			// refresh clears the selection, so the clone is selected again afterwards; this only
			// works if the returned object matches an entry in the reloaded list by the grid's
			// item identity.
			var clone = templatesService.cloneTemplate(item.getId());
			refresh();
			wndGrid.select(clone);
		});
	}

	// ---------------------------------------------------------------------------------------------
	private void removeSelected() {
		wndGrid.getSelectionModel().getFirstSelectedItem().ifPresent(item -> {
			// Asks which rules refer to this template; if any do, InUseDialog lists them and
			// nothing is removed.
			var usedByRules = templatesService.usedBy(List.of(item.getId()));
			if (!usedByRules.isEmpty()) {
				InUseDialog.open("this template", usedByRules, ZrHelpPage.TEMPLATES);
				return;
			}
			// Removal waits for the confirmation callback, which captures this item, so a later
			// change of selection does not change what gets removed.
			confirm("Are you sure you want to remove template \"" + item.getName() + "\"?", () -> {
				templatesService.remove(item.getId());
				refresh();
			});
		});
	}

	// ---------------------------------------------------------------------------------------------
	private void removeAllTemplates() {
		// Checks every loaded template id in one call. The menu item is disabled when items is
		// empty, so this normally runs with at least one id.
		var usedByRules = templatesService.usedBy(items.stream().map(TemplateItem::getId).toList());
		if (!usedByRules.isEmpty()) {
			InUseDialog.open("some of the templates", usedByRules, ZrHelpPage.TEMPLATES);
			return;
		}
		confirm("Are you sure you want to remove all templates?", () -> {
			templatesService.removeAll();
			refresh();
		});
	}

	// ---------------------------------------------------------------------------------------------
	private void refresh() {
		// The list is refilled in place before refreshAll so the grid reads the new contents from
		// the same collection.
		items.clear();
		items.addAll(templatesService.getTemplates());
		dataProvider.refreshAll();
		// Users are reloaded on each refresh and the saved choice is looked up in this new list,
		// so a deleted user falls back to no user.
		var users = userAttributesService.list();
		wndComboBoxPreviewUser.setItems(users);
		wndComboBoxPreviewUser.setValue(restorePreviewUserSelection(users));
		// Clears any selection left from before, because the old item objects are no longer in the
		// list.
		wndGrid.deselectAll();
		wndMenuItemRemoveAll.setEnabled(!items.isEmpty());
		// Called directly so the menu items and preview are reset even if deselectAll sends no
		// selection event.
		onSelectionChanged(Optional.empty());
	}

	// ---------------------------------------------------------------------------------------------
	private void confirm(String message, Runnable onConfirm) {
		// A new dialog is built for each confirmation and is not reused.
		var wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Confirm");
		wndDialog.add(new Span(message));
		var wndButtonYes = new Button("Yes", e -> {
			// The dialog closes before the callback runs, so it is already gone when the callback
			// refreshes the view.
			wndDialog.close();
			onConfirm.run();
		});
		wndButtonYes.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
		var wndButtonNo = new Button("No", e -> wndDialog.close());
		// No is placed before Yes, and Yes uses the primary and error themes to mark the removal.
		wndDialog.getFooter().add(wndButtonNo, wndButtonYes);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.TEMPLATES);
		wndDialog.open();
	}
}
