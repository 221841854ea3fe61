/*
 * Shows the application's user accounts in a grid so an administrator can add, edit, enable or
 * disable, and remove them through AppUserService. Each navigation to the view runs refresh, which
 * reloads the shared items list behind the grid's data provider and clears the selection. Row
 * selection is kept in selectedIds, filled by the checkbox column, rather than in the grid's own
 * selection. That set drives row highlighting and which Actions menu entries are enabled. Dialogs
 * call saveUser or the service directly and then refresh again. Several paths block disabling or
 * removing the account the administrator is signed in with, comparing the principal name to the
 * username.
 */
package msh.zr.web.views.accesscontrol;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.spring.security.AuthenticationContext;

import jakarta.annotation.security.RolesAllowed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.AppUserService;
import msh.zr.web.views.MainLayout;
import msh.zr.web.views.ToggleSwitch;

/**
 * Only users with the ADMIN role may navigate to this route.
 */
@Route(
		value = "access-control",
		layout = MainLayout.class)
@PageTitle("Access Control - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
public class AccessControlView extends VerticalLayout implements BeforeEnterObserver {

	private final AppUserService userService;
	private final transient AuthenticationContext authContext;

	/**
	 * The data provider wraps this same list, so code changes items in place and then calls
	 * refreshAll instead of creating a new provider.
	 */
	private final List<AppUserItem> items = new ArrayList<>();
	private final ListDataProvider<AppUserItem> dataProvider = 
			new ListDataProvider<>(items);

	/**
	 * Selection mode is set to NONE in buildGrid, so the grid's built-in selection is never used.
	 */
	private final Grid<AppUserItem> wndGrid = new Grid<>();

	/**
	 * Holds the ids of checked rows. refresh clears it, so a selection never survives a reload.
	 */
	private final Set<String> selectedIds = new HashSet<>();

	
	private final Span wndTotal = new Span();
	
	/**
	 * These three fields are null until buildToolbar runs, and updateToolbar uses them, so
	 * buildToolbar must run before any selection change or refresh.
	 */
	private MenuItem wndMenuItemEdit;
	private MenuItem wndMenuItemRemove;
	private MenuItem wndMenuItemToggle;
	

	/**
	 * buildToolbar is called inside add, before buildGrid. Users are loaded only later in
	 * beforeEnter, so the grid and the total start out empty.
	 */
	public AccessControlView(AppUserService userService, AuthenticationContext authContext) {
		this.userService = userService;
		this.authContext = authContext;

		setSizeFull();

		wndTotal.addClassName("secondary-text");
		
		add(OnlineHelpLinks.header("Access Control", ZrHelpPage.ACCESS_CONTROL), 
				buildToolbar(), wndGrid, wndTotal);
		expand(wndGrid);
		buildGrid();
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Reloads on every entry, which also throws away any checked rows from a previous visit.
		refresh();
	}
	
	private HorizontalLayout buildToolbar() {
		Button wndButtonAdd = new Button(
				"Add User...", VaadinIcon.PLUS.create());
		wndButtonAdd.addClickListener(e -> openUserDialog(null));

		MenuBar wndMenuBarActions = new MenuBar();
		MenuItem actionsRoot = wndMenuBarActions.addItem("Actions");
		SubMenu subMenu = actionsRoot.getSubMenu();

		// updateToolbar allows Edit only when exactly one row is checked.
		wndMenuItemEdit = subMenu.addItem("Edit...", e -> editSelected());
		subMenu.addSeparator();
		wndMenuItemRemove = subMenu.addItem("Remove", e -> removeSelected());
		subMenu.addSeparator();
		wndMenuItemToggle = subMenu.addItem("Enable / Disable", 
				e -> toggleSelected());

		// The selection is empty at this point, so all three actions start disabled.
		updateToolbar();

		HorizontalLayout toolbar = new HorizontalLayout(wndButtonAdd, wndMenuBarActions);
		toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
		toolbar.setPadding(true);
		return toolbar;
	}

	private void buildGrid() {
		// Both component columns are kept in locals so the item click listener can tell clicks on
		// them apart from other clicks.
		Grid.Column<AppUserItem> wndCheckboxColumn = wndGrid.addComponentColumn(this::rowCheckbox)
				.setAutoWidth(true)
				.setFlexGrow(0);

		Grid.Column<AppUserItem> wndEnabledColumn = wndGrid.addComponentColumn(this::enabledToggle)
				.setHeader("Enabled")
				.setWidth("100px")
				.setFlexGrow(0);

		wndGrid.addColumn(AppUserItem::getUsername)
				.setHeader("Username")
				.setAutoWidth(true);

		wndGrid.addColumn(AppUserItem::getRole)
				.setHeader("Role")
				.setAutoWidth(true);

		wndGrid.setDataProvider(dataProvider);
		wndGrid.setSizeFull();
		wndGrid.setSelectionMode(Grid.SelectionMode.NONE);

		wndGrid.addClassName("clickable-rows");
		// Gives checked rows the part name "selected-row" for styling. The generator runs again
		// only when a row is redrawn, which is why the checkbox listener calls refreshItem.
		wndGrid.setPartNameGenerator(item -> 
			selectedIds.contains(item.getId()) 
				? "selected-row" : null);

		wndGrid.addItemClickListener(e -> {
			// Ignore clicks on the checkbox and enabled-toggle columns
			if (e.getColumn() == wndCheckboxColumn
					|| e.getColumn() == wndEnabledColumn) {
				return;
			}
			// Clicking any other cell opens the edit dialog for that row.
			openUserDialog(e.getItem());
		});
	}

	private ToggleSwitch enabledToggle(AppUserItem item) {
		// Redraw the row to revert the toggle when the change is rejected
		return new ToggleSwitch(item.isEnabled(), 
				"Enabled",
				enabled -> {
					// On success the item already holds the new flag, so only a rejected change
					// needs a redraw.
					if (!setEnabled(item, enabled)) {
						dataProvider.refreshItem(item);
					}
				});
	}

	/**
	 * Returns true only when the service accepted the change. The item is updated after the
	 * service call, so a rejected change leaves it as it was stored. Only IllegalStateException is
	 * caught and shown; any other exception propagates.
	 */
	private boolean setEnabled(AppUserItem item, boolean enabled) {
		if (!enabled && isCurrentUser(item)) {
			showError("You cannot disable the account you " 
					+ "are currently signed in with.");
			return false;
		}
		try {
			userService.updateEnabled(item.getId(), enabled);
		} catch (IllegalStateException ex) {
			showError(ex.getMessage());
			return false;
		}
		item.setEnabled(enabled);
		return true;
	}

	private Checkbox rowCheckbox(AppUserItem item) {
		// The initial value comes from selectedIds, so a redrawn row keeps its checked state.
		Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.getId()));
		wndCheckbox.addValueChangeListener(e -> {
			if (Boolean.TRUE.equals(e.getValue())) {
				selectedIds.add(item.getId());
			} else {
				selectedIds.remove(item.getId());
			}
			// The redraw makes the part name generator add or drop the highlight for this row.
			dataProvider.refreshItem(item);
			updateToolbar();
		});
		return wndCheckbox;
	}

	/**
	 * Walks items in list order, so the result follows grid order, and ids with no matching item
	 * are left out.
	 */
	private List<AppUserItem> selectedItems() {
		return items.stream()
				.filter(item -> selectedIds.contains(item.getId()))
				.toList();
	}

	private void updateToolbar() {
		List<AppUserItem> selected = selectedItems();
		// Example: with two rows checked, Edit is disabled while Remove and Enable / Disable are
		// enabled.
		wndMenuItemEdit.setEnabled(selected.size() == 1);
		wndMenuItemRemove.setEnabled(!selected.isEmpty());
		wndMenuItemToggle.setEnabled(!selected.isEmpty());
	}

	private void refresh() {
		items.clear();
		items.addAll(userService.getUsers());
		// Cleared together with the reload so that ids of users that no longer exist are not kept.
		selectedIds.clear();
		dataProvider.refreshAll();
		updateToolbar();
		wndTotal.setText("Total: " + items.size());
	}

	private void editSelected() {
		// Opens the first checked user. The toolbar rule means there is exactly one.
		selectedItems().stream().findFirst().ifPresent(this::openUserDialog);
	}

	private void toggleSelected() {
		// setEnabled() skips the current user when it would be disabled.
		selectedItems().forEach(item -> setEnabled(item, !item.isEnabled()));
		// Redraws every row so the toggles match the flags again, including rows whose change was
		// rejected. The selection is left as it was.
		dataProvider.refreshAll();
	}

	private void removeSelected() {
		List<AppUserItem> selected = selectedItems();
		if (selected.isEmpty()) {
			return;
		}
		// The whole batch is refused, not just the current user's entry.
		if (selected.stream().anyMatch(this::isCurrentUser)) {
			showError("You cannot remove the account you " 
					+ "are currently signed in with.");
			return;
		}
		String message = selected.size() == 1
				? "Are you sure you want to remove user \"" 
						+ selected.get(0).getUsername() + "\"?"
				: "Are you sure you want to remove " + selected.size() + " users?";
		confirm(message, () -> {
			try {
				// If one removal throws, the users after it are skipped and the ones before it
				// stay removed. refresh then runs in either case and shows the real state.
				selected.forEach(item -> userService.removeUser(item.getId()));
			} catch (IllegalStateException ex) {
				showError(ex.getMessage());
			}
			refresh();
		});
	}

	private void openUserDialog(AppUserItem existing) {
		// A null argument means add mode. A non-null one means edit mode, with the username
		// read-only.
		boolean isEdit = Objects.nonNull(existing);

		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle(isEdit ? "Edit User" : "Add User");
		wndDialog.setWidth("420px");

		TextField wndTextFieldUsername = new TextField("Username");
		wndTextFieldUsername.setWidthFull();
		if (isEdit) {
			wndTextFieldUsername.setValue(existing.getUsername());
			wndTextFieldUsername.setReadOnly(true);
		}

		PasswordField wndPasswordField = new PasswordField(isEdit 
				? "New password" : "Password");
		wndPasswordField.setWidthFull();
		
		PasswordField wndPasswordConfirmField = new PasswordField(isEdit 
				? "Confirm new password" : "Confirm password");
		wndPasswordConfirmField.setWidthFull();
		if (isEdit) {
			wndPasswordField.setHelperText("Leave blank to keep the current password.");
		}

		ComboBox<String> wndComboBoxRole = new ComboBox<>("Role");
		wndComboBoxRole.setItems("ADMIN", "USER");
		wndComboBoxRole.setWidthFull();
		wndComboBoxRole.setValue(isEdit 
				? existing.getRole() : "ADMIN");

		Checkbox wndCheckboxEnabled = new Checkbox("Enabled");
		wndCheckboxEnabled.setValue(!isEdit || existing.isEnabled());
		wndCheckboxEnabled.getStyle().set("margin-top", "1rem");

		// Non-breaking space as a spacer below the last field
		Span emptyField = new Span();
		emptyField.setText("\u00A0");
		
		
		VerticalLayout wndContent = new VerticalLayout(
				wndTextFieldUsername, 
				wndPasswordField, 
				wndPasswordConfirmField,
				wndComboBoxRole, 
				wndCheckboxEnabled,
				emptyField);
		wndContent.setPadding(false);
		wndContent.setSpacing(false);
		wndDialog.add(wndContent);

		Button wndButtonSave = new Button("Save");
		wndButtonSave.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonSave.addClickListener(e -> {
			// The dialog closes only when saveUser succeeds. After a validation or service error
			// it stays open with its field messages.
			if (saveUser(isEdit ? existing : null, 
					wndTextFieldUsername, 
					wndPasswordField, 
					wndPasswordConfirmField, 
					wndComboBoxRole, 
					wndCheckboxEnabled)) {
				wndDialog.close();
			}
		});

		Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonCancel, wndButtonSave);
		
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACCESS_CONTROL_ADD_USER);
		
		wndDialog.open();
	}

	/**
	 * For a new user the checks run in order: username present, trimmed username not taken,
	 * password present. In both modes a non-blank password must then match the confirmation.
	 * Example: editing with a blank password and a confirmation of "x" passes, and the current
	 * password is kept.
	 */
	private boolean saveUser(AppUserItem existing, TextField usernameField,
			PasswordField passwordField, PasswordField passwordConfirmField, ComboBox<String> roleField,
			Checkbox enabledField) {
		String password = passwordField.getValue();
		String passwordConfirm = passwordConfirmField.getValue();
		
		if (Objects.isNull(existing)) {
			String username = usernameField.getValue();
			if (Objects.isNull(username) || username.isBlank()) {
				usernameField.setInvalid(true);
				usernameField.setErrorMessage("Username is required");
				return false;
			}
			if (userService.usernameExists(username.trim())) {
				usernameField.setInvalid(true);
				usernameField.setErrorMessage("Username already exists");
				return false;
			}
			if (Objects.isNull(password) || password.isBlank()) {
				passwordField.setInvalid(true);
				passwordField.setErrorMessage("Password is required");
				return false;
			}
		}
		
		// In add mode the password was already checked as non-blank, so this is always true there.
		boolean changingPassword = Objects.nonNull(password) && !password.isBlank();
		if( changingPassword && !Objects.equals(password, passwordConfirm)) {
			passwordConfirmField.setInvalid(true);
			passwordConfirmField.setErrorMessage("Passwords do not match");
			return false;			
		}

		
		if (Objects.isNull(existing)) {
			userService.addUser(usernameField.getValue(), 
					password, 
					roleField.getValue(), 
					enabledField.getValue());
			showSuccess("User created.");
		} else {
			// The account the current user is signed in with cannot be disabled.
			if (!enabledField.getValue() && isCurrentUser(existing)) {
				showError("You cannot disable the account you " 
						+ "are currently signed in with.");
				return false;
			}
			try {
				// Passing null for the password tells the service to keep the current one.
				userService.updateUser(existing.getId(), 
						roleField.getValue(), 
						enabledField.getValue(), 
						changingPassword ? password : null);
			} catch (IllegalStateException ex) {
				showError(ex.getMessage());
				return false;
			}
			showSuccess("User updated.");
		}
		// Reloads the grid and clears the selection after either a create or an update.
		refresh();
		return true;
	}

	private boolean isCurrentUser(AppUserItem item) {
		// When there is no signed-in principal the result is false, so none of the current-user
		// checks apply.
		return authContext.getPrincipalName()
				.map(name -> name.equals(item.getUsername()))
				.orElse(false);
	}

	private void confirm(String message, Runnable onConfirm) {
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Confirm");
		wndDialog.add(new Span(message));
		
		Button wndButtonYes = new Button("Yes", e -> {
			// The dialog is closed before the action runs, so an error notification from the
			// action is not hidden behind it.
			wndDialog.close();
			onConfirm.run();
		});
		wndButtonYes.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
		
		Button wndButtonNo = new Button("No", e -> wndDialog.close());
		
		wndDialog.getFooter().add(wndButtonNo, wndButtonYes);

		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ACCESS_CONTROL_EDIT_AND_REMOVE);
		
		wndDialog.open();
	}

	private void showSuccess(String message) {
		// Success messages stay for 3 seconds, and error messages for 4.
		Notification.show(message, 3000, Notification.Position.BOTTOM_START)
				.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
	}

	private void showError(String message) {
		Notification.show(message, 4000, Notification.Position.BOTTOM_START)
				.addThemeVariants(NotificationVariant.LUMO_ERROR);
	}
}
