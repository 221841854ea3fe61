/*
 * Shows the attachments kept by AttachmentsService in a grid and lets the user upload, rename and
 * remove them. Selection is kept in selectedIds, not in the grid: row clicks and row checkboxes
 * toggle ids there, the part-name generator highlights those rows, and updateToolbarState enables
 * buttons from it. Each service change ends in refresh(), which reloads the list, clears the
 * selection and redraws the grid and total. Removals first ask the service which rules use the
 * attachments and show InUseDialog instead of the confirmation when any do.
 */
package msh.zr.web.views.attachments;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.streams.UploadHandler;

import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.AttachmentsService;
import msh.zr.web.views.InUseDialog;
import msh.zr.web.views.MainLayout;

/**
 * Attachments management view.
 */
@Route(value = "attachments", layout = MainLayout.class)
@PageTitle("Attachments - MSH Zimbra Rules")
@PermitAll
public class AttachmentsView extends VerticalLayout {

	private final AttachmentsService attachmentsService;

	/**
	 * Backing list of dataProvider; refresh() changes it in place so the provider keeps seeing the
	 * same list instance.
	 */
	private final List<StoredAttachmentItem> items = new ArrayList<>();
	private final ListDataProvider<StoredAttachmentItem> dataProvider = new ListDataProvider<>(items);
	private final Grid<StoredAttachmentItem> wndGrid = new Grid<>();
	/**
	 * Ids of the checked rows; the grid's own selection mode is NONE, so this set is the only
	 * selection state.
	 */
	private final Set<String> selectedIds = new HashSet<>();

	private final Span wndTotal = new Span();

	private final Button wndButtonRename = new Button("Rename...", VaadinIcon.EDIT.create());
	private final Button wndButtonRemove = new Button("Remove", VaadinIcon.TRASH.create());
	private final Button wndButtonRemoveAll = new Button("Remove All", VaadinIcon.TRASH.create());

	public AttachmentsView(AttachmentsService attachmentsService) {
		this.attachmentsService = attachmentsService;

		setSizeFull();

		wndTotal.addClassName("secondary-text");

		add(OnlineHelpLinks.header("Attachments", ZrHelpPage.ATTACHMENTS), buildToolbar(), wndGrid, wndTotal);
		// Gives the grid all height left over by the header, toolbar and total line.
		expand(wndGrid);

		buildGrid();
		// Loads the first list and sets the toolbar buttons, so Remove All becomes enabled only
		// when attachments exist.
		refresh();
	}

	private HorizontalLayout buildToolbar() {
		// All three buttons start disabled; updateToolbarState enables them later from the
		// selection and the item count.
		wndButtonRename.setEnabled(false);
		wndButtonRename.addClickListener(e -> renameSelected());

		wndButtonRemove.setEnabled(false);
		wndButtonRemove.addClickListener(e -> removeSelected());

		wndButtonRemoveAll.setEnabled(false);
		wndButtonRemoveAll.addClickListener(e -> removeAllAttachments());

		HorizontalLayout toolbar = new HorizontalLayout(buildUpload(), wndButtonRename, wndButtonRemove,
				wndButtonRemoveAll);
		toolbar.setAlignItems(FlexComponent.Alignment.CENTER);
		toolbar.setPadding(true);
		toolbar.setSpacing(true);
		return toolbar;
	}

	private Upload buildUpload() {
		// The in-memory handler receives the whole file as bytes; an IllegalArgumentException from
		// add becomes an error notification, and the list is reloaded only on success.
		Upload wndUpload = new Upload(UploadHandler.inMemory((metadata, data) -> {
			try {
				attachmentsService.add(metadata.fileName(), metadata.contentType(), data);
				refresh();
			} catch (IllegalArgumentException ex) {
				showError("Failed to add " + metadata.fileName() + ": " + ex.getMessage());
			}
		}));

		// With drop disabled, files can come only through the upload button.
		wndUpload.setDropAllowed(false);
		// 10 MB
		wndUpload.setMaxFileSize(10485760);

		// Render as a plain button without the upload frame.
		wndUpload.setUploadButton(new Button("Add Attachment...", VaadinIcon.UPLOAD.create()));
		wndUpload.getStyle().set("border", "none").set("padding", "0").set("margin", "0");

		// Hide the built-in file list component
		wndUpload.getElement().executeJs("this.querySelector('[slot=\"file-list\"]').style.display='none';");

		// Fires when a file is over the 10485760-byte limit (10 × 1024 × 1024), which is why the
		// message says 10 MB.
		wndUpload.addFileRejectedListener(e -> showError("The selected file is too big. Maximum attachment size is %s."
				.formatted("10 MB")));
		// Clears the finished uploads so the hidden list does not build up across uploads.
		wndUpload.addAllFinishedListener(e -> wndUpload.clearFileList());
		return wndUpload;
	}

	private void buildGrid() {
		// The checkbox is rebuilt on each render from selectedIds, so it matches the set after
		// refreshItem.
		wndGrid.addComponentColumn(item -> rowCheckbox(item)).setAutoWidth(true).setFlexGrow(0);
		wndGrid.addColumn(StoredAttachmentItem::getName).setHeader("Name").setAutoWidth(true);
		wndGrid.addColumn(StoredAttachmentItem::getFileName).setHeader("File name").setAutoWidth(true);
		wndGrid.addColumn(StoredAttachmentItem::getContentType).setHeader("Content type").setAutoWidth(true);
		wndGrid.addColumn(StoredAttachmentItem::getSize).setHeader("Size (bytes)").setAutoWidth(true);

		wndGrid.setDataProvider(dataProvider);
		wndGrid.setSizeFull();
		wndGrid.setSelectionMode(Grid.SelectionMode.NONE);
		wndGrid.addClassName("clickable-rows");
		// Checked rows get the "selected-row" part; null gives other rows no part.
		wndGrid.setPartNameGenerator(
				item -> selectedIds.contains(item.getId()) ? "selected-row" : null);
		wndGrid.addItemClickListener(e -> toggleSelection(e.getItem()));
	}

	private Checkbox rowCheckbox(StoredAttachmentItem item) {
		Checkbox wndCheckbox = new Checkbox(selectedIds.contains(item.getId()));
		// Keep the checkbox click from also reaching the grid as a row click.
		wndCheckbox.getElement().addEventListener("click", ev -> {
		}).addEventData("event.stopPropagation()");
		// Updates the set, then refreshItem redraws this row's highlight and checkbox.
		wndCheckbox.addValueChangeListener(e -> {
			if (Boolean.TRUE.equals(e.getValue())) {
				selectedIds.add(item.getId());
			} else {
				selectedIds.remove(item.getId());
			}
			dataProvider.refreshItem(item);
			updateToolbarState();
		});
		return wndCheckbox;
	}

	private void toggleSelection(StoredAttachmentItem item) {
		// remove returns false when the id was absent, so one call tells which way to toggle: an
		// unchecked row is added, a checked row is removed.
		if (!selectedIds.remove(item.getId())) {
			selectedIds.add(item.getId());
		}
		dataProvider.refreshItem(item);
		updateToolbarState();
	}

	private void updateToolbarState() {
		// Rename needs exactly one checked row; with two checked, Rename is disabled while Remove
		// stays enabled.
		wndButtonRename.setEnabled(selectedIds.size() == 1);
		wndButtonRemove.setEnabled(!selectedIds.isEmpty());
		// Depends on the loaded list, not on the selection.
		wndButtonRemoveAll.setEnabled(!items.isEmpty());
	}

	private List<StoredAttachmentItem> selectedItems() {
		// Keeps the grid's order, and drops ids that are not in the current list.
		return items.stream().filter(item -> selectedIds.contains(item.getId())).toList();
	}

	private void renameSelected() {
		// Rename is enabled only for a single selection, so this is that item; with none it does
		// nothing.
		selectedItems().stream().findFirst().ifPresent(this::openRenameDialog);
	}

	private void openRenameDialog(StoredAttachmentItem item) {
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Rename Attachment");
		wndDialog.setWidth("420px");

		TextField wndTextFieldName = new TextField("Attachment name");
		wndTextFieldName.setWidthFull();
		wndTextFieldName.setValue(item.getName());

		VerticalLayout wndDialogContent = new VerticalLayout(wndTextFieldName);
		wndDialogContent.setPadding(false);
		wndDialogContent.setSpacing(false);
		wndDialog.add(wndDialogContent);

		Button wndButtonOk = new Button("OK");
		wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		wndButtonOk.addClickListener(e -> {
			String newName = wndTextFieldName.getValue();
			// A value of only spaces counts as blank; the field is marked invalid and the dialog
			// stays open.
			if (newName.isBlank()) {
				wndTextFieldName.setInvalid(true);
				wndTextFieldName.setErrorMessage("Attachment name is required");
				return;
			}
			attachmentsService.rename(item.getId(), newName.trim());
			wndDialog.close();
			// refresh() clears selectedIds, so the renamed id is added back only after it, then
			// redrawn and the toolbar updated so the row stays selected.
			refresh();
			selectedIds.add(item.getId());
			dataProvider.refreshAll();
			updateToolbarState();
		});

		Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ATTACHMENTS);
		wndDialog.open();
	}

	private void removeSelected() {
		List<StoredAttachmentItem> selected = selectedItems();
		if (selected.isEmpty()) {
			return;
		}
		// Any rule using a selected attachment stops the removal; nothing is removed in that case.
		List<String> usedByRules = attachmentsService
				.usedBy(selected.stream().map(StoredAttachmentItem::getId).toList());
		if (!usedByRules.isEmpty()) {
			InUseDialog.open(selected.size() == 1 ? "this attachment" : "the selected attachments", usedByRules,
					ZrHelpPage.ATTACHMENTS);
			return;
		}
		// One item shows its name in quotes; otherwise the count, e.g. three items give "remove 3
		// selected attachments?".
		confirm(selected.size() == 1 ? "Are you sure you want to remove selected attachment? \""
				+ selected.get(0).getName() + "\""
				: "Are you sure you want to remove %d selected attachments?".formatted(selected.size()), () -> {
					// Removes each item in turn and reloads once at the end.
					selected.forEach(item -> attachmentsService.remove(item.getId()));
					refresh();
				});
	}

	private void removeAllAttachments() {
		// Checks every loaded attachment before offering to remove them all.
		List<String> usedByRules = attachmentsService
				.usedBy(items.stream().map(StoredAttachmentItem::getId).toList());
		if (!usedByRules.isEmpty()) {
			InUseDialog.open("some of the attachments", usedByRules, ZrHelpPage.ATTACHMENTS);
			return;
		}
		confirm("Are you sure you want to remove all attachments?", () -> {
			attachmentsService.removeAll();
			refresh();
		});
	}

	private void refresh() {
		// Cleared and refilled in place because dataProvider wraps this same list.
		items.clear();
		items.addAll(attachmentsService.list());
		// Every reload drops the selection, so callers that want one kept must restore it
		// afterwards.
		selectedIds.clear();
		dataProvider.refreshAll();
		updateToolbarState();
		wndTotal.setText("Total: " + items.size());
	}

	private void confirm(String message, Runnable onConfirm) {
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Confirm");
		wndDialog.add(new Span(message));
		// The dialog is closed before the action runs, so it is already gone if the action fails.
		Button wndButtonYes = new Button("Yes", e -> {
			wndDialog.close();
			onConfirm.run();
		});
		wndButtonYes.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
		Button wndButtonNo = new Button("No", e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonNo, wndButtonYes);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.ATTACHMENTS);
		wndDialog.open();
	}

	private void showError(String message) {
		// Error notifications stay for 5000 ms at the bottom-left position.
		Notification.show(message, 5000, Notification.Position.BOTTOM_START).addThemeVariants(NotificationVariant.LUMO_ERROR);
	}
}
