/*
 * Backs an admin-only Vaadin page that writes chosen parts of the installation into a zip and
 * reads such a zip back in. On export, the ticked checkboxes are copied as a set into an atomic
 * reference, and the anchor's download handler reads that set, builds the zip in memory and then
 * streams it. On import, the upload lands in a temp file, which the service opens into the
 * `archive` field before the file is deleted. Checkboxes are then built for the sections the
 * archive holds, and every change of tick or mode re-runs the service check that enables Import.
 * Applying (confirmed first for REPLACE) refreshes the export counts and the layout's rule badges,
 * and demo mode shows only a disabled upload button.
 */
package msh.zr.web.views.backuprestore;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.streams.DownloadEvent;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.flow.server.streams.UploadMetadata;

import jakarta.annotation.security.RolesAllowed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import msh.zr.store.backup.BackupArchive;
import msh.zr.store.backup.BackupSection;
import msh.zr.store.backup.ImportMode;
import msh.zr.web.demo.DemoMode;
import msh.zr.web.demo.DemoNotice;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;
import msh.zr.web.service.BackupRestoreService;
import msh.zr.web.views.ContentColumn;
import msh.zr.web.views.MainLayout;

@Route(value = "backup-restore", layout = MainLayout.class)
@PageTitle("Backup & Restore - MSH Zimbra Rules")
@RolesAllowed("ADMIN")
@Slf4j
public class BackupRestoreView extends VerticalLayout {

    static final String EXPORT_BUTTON_TEXT = "Export";

    static final String APPLY_BUTTON_TEXT = "Import";

    /**
     * Used both for the working upload button and for the disabled button shown in demo mode.
     */
    static final String UPLOAD_BUTTON_TEXT = "Choose backup file...";

    private final BackupRestoreService service;

    /**
     * Filled once in buildExportSection with one checkbox for every BackupSection value, so the
     * dependency lookup by section always finds a checkbox.
     */
    private final Map<BackupSection, Checkbox> exportCheckboxes = new EnumMap<>(BackupSection.class);

    /**
     * Holds a snapshot of the ticked export sections that is replaced as a whole on every change,
     * so the download handler reads a finished set rather than the checkboxes themselves.
     */
    private final AtomicReference<Set<BackupSection>> exportSelection = new AtomicReference<>(EnumSet.noneOf(BackupSection.class));

    private final Span exportWarning = new Span();

    /**
     * Assigned in the constructor because its download handler is a method reference to this view.
     */
    private final Anchor exportAnchor;

    private final Button exportButton = new Button(EXPORT_BUTTON_TEXT, VaadinIcon.DOWNLOAD.create());

    /**
     * Hidden until an archive has been opened, then emptied and refilled for each new archive.
     */
    private final VerticalLayout importOptionsLayout = new VerticalLayout();

    /**
     * Cleared and refilled for each opened archive, holding only the sections that archive
     * contains.
     */
    private final Map<BackupSection, Checkbox> importCheckboxes = new EnumMap<>(BackupSection.class);

    /**
     * One instance reused across archives, so the chosen mode carries over to the next upload.
     */
    private final RadioButtonGroup<ImportMode> modeRadio = new RadioButtonGroup<>("Mode");

    private final UnorderedList problemList = new UnorderedList();

    /**
     * Enabled only while the service check reports no problems.
     */
    private final Button applyButton = new Button(APPLY_BUTTON_TEXT, VaadinIcon.UPLOAD.create());

    private final Div resultDiv = new Div();

    //
    // The opened upload. Held once a file is chosen and disposed when another arrives, on a failed read and when the view detaches.
    //
    private BackupArchive archive;

    public BackupRestoreView(BackupRestoreService service) {
        this.service = service;
        setSizeFull();

        // The anchor has empty text because the export button added inside it in
        // buildExportSection is what gets shown.
        exportAnchor = new Anchor(this::download, "");
        if (DemoMode.enabled()) {
            add(DemoNotice.bar("Demo", "In demo mode importing a backup is disabled here."));
        }
        add(OnlineHelpLinks.header("Backup & Restore", ZrHelpPage.BACKUP_RESTORE),
                new ContentColumn("760px",
                        buildExportSection(),
                        buildImportSection()));
    }

    // region export

    private VerticalLayout buildExportSection() {
        // Read once while building; refreshExportCounts re-reads it after an import.
        final var counts = service.counts();

        final var sections = new VerticalLayout();
        sections.setPadding(false);
        sections.setSpacing(false);
        for (BackupSection section : BackupSection.values()) {
            // A section missing from the counts map is labelled with 0.
            final var checkbox = new Checkbox(labelOf(section, counts.getOrDefault(section, 0)));
            // Optional sections start unticked and all others start ticked, the same default as on
            // import.
            checkbox.setValue(!section.isOptional());
            checkbox.addValueChangeListener(event -> {
                //
                // Ticking a section by hand also ticks the sections it depends on.
                // Switching a section off never switches anything else off again, because something else might still hang on it.
                //
                if (event.isFromClient() && event.getValue()) {
                    // Only the sections returned by dependencies() are ticked here: each
                    // programmatic setValue fires that checkbox's own listener as not from the
                    // client, so it recomputes the selection but does not cascade to further
                    // dependencies.
                    section.dependencies().forEach(dependency -> exportCheckboxes.get(dependency).setValue(true));
                }
                // Runs for client and programmatic changes alike, so Select all and Select none
                // also keep the selection and warning current, once per changed checkbox.
                onExportSelectionChanged();
            });
            exportCheckboxes.put(section, checkbox);
            sections.add(checkbox);
        }

        final var selectAll = new Button("Select all", event -> setAll(exportCheckboxes, true));
        final var selectNone = new Button("Select none", event -> setAll(exportCheckboxes, false));
        selectAll.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        selectNone.addThemeVariants(ButtonVariant.LUMO_TERTIARY);

        exportButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        exportAnchor.add(exportButton);

        final var buttons = new HorizontalLayout(exportAnchor, selectAll, selectNone);
        buttons.setAlignItems(FlexComponent.Alignment.CENTER);

        exportWarning.getStyle().set("color", "var(--vaadin-text-color-error, #c0392b)");
        // Makes the button state and warning match the default ticks before any change happens.
        onExportSelectionChanged();

        return buildSection("Export",
                hint("Writes the selected parts of this installation into a zip file you can keep or import here or on another MSH Zimbra Rules installation. The directory service configuration holds the bind password and Access Control holds password hashes, so these are only exported when ticked."),
                sections,
                exportWarning,
                buttons);
    }

    private void onExportSelectionChanged() {
        final var selection = selected(exportCheckboxes);
        exportSelection.set(selection);
        // Both the button and its anchor are disabled on an empty selection; download() still
        // answers 400 if a request arrives anyway.
        exportButton.setEnabled(!selection.isEmpty());
        exportAnchor.setEnabled(!selection.isEmpty());

        // Collects every dependency of a ticked section that is itself unticked. For example, if a
        // ticked section depends on X and X is unticked, dangling is {X} and the warning names X's
        // label in lower case; several labels are joined with " and ".
        final var dangling = selection.stream()
                .flatMap(section -> section.dependencies().stream())
                .filter(dependency -> !selection.contains(dependency))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(BackupSection.class)));
        exportWarning.setVisible(!dangling.isEmpty());
        exportWarning.setText(dangling.isEmpty() ? ""
                : "The selected rules use %s, which are not selected; importing them elsewhere needs those to be there already."
                .formatted(dangling.stream()
                        .map(section -> section.getLabel().toLowerCase())
                        .collect(Collectors.joining(" and "))));
    }

    private void download(DownloadEvent event) {
        final var selection = exportSelection.get();
        // An empty snapshot is answered with 400 instead of producing an empty zip.
        if (selection.isEmpty()) {
            event.getResponse().setStatus(400);
            return;
        }

        // The zip is written to memory first, so a failed export can still answer 500.
        final var buffer = new ByteArrayOutputStream();
        try {
            service.export(selection, buffer);
        } catch (Exception e) {
            log.error("Backup export failed", e);
            event.getResponse().setStatus(500);
            return;
        }

        // The file name and content type are set only after the zip was built without error.
        event.setFileName(service.fileName());
        event.setContentType("application/zip");
        // The response stream is closed by try-with-resources, and a failure while copying the
        // buffer is logged and answered 500 as well.
        try (OutputStream out = event.getOutputStream()) {
            buffer.writeTo(out);
        } catch (Exception e) {
            log.error("Backup export failed", e);
            event.getResponse().setStatus(500);
        }
    }

    // endregion export

    // region import

    private VerticalLayout buildImportSection() {
        final var layout = buildSection("Import", hint("Reads a zip written by Export. Nothing changes until you press Import after choosing the parts to bring in and whether they replace what is here or are added to it."));

        if (DemoMode.enabled()) {
            //
            // In demo mode only a disabled upload button is shown.
            //
            final var upload = new Button(UPLOAD_BUTTON_TEXT, VaadinIcon.UPLOAD.create());
            upload.setEnabled(false);
            layout.add(upload);
            return layout;
        }

        // Carries the temp file from the upload handler callback to the all-finished listener.
        final var uploaded = new AtomicReference<File>();
        final var upload = new Upload(UploadHandler.toTempFile((UploadMetadata metadata, File file) -> uploaded.set(file)));
        upload.setAcceptedFileExtensions(".zip");
        // One file at a time, and dropping is off, so only the button can choose it.
        upload.setMaxFiles(1);
        upload.setDropAllowed(false);
        upload.setUploadButton(new Button(UPLOAD_BUTTON_TEXT, VaadinIcon.UPLOAD.create()));
        //
        // Show the upload as a plain button without the drop zone frame.
        //
        upload.getStyle().set("border", "none").set("padding", "0").set("margin", "0");
        upload.addAllFinishedListener(event -> {
            //
            // The file is read right away, so the finished file list is cleared again.
            //
            upload.clearFileList();
            // getAndSet(null) hands the file over exactly once; a later finished event with no new
            // file passes null, which openUploaded ignores.
            openUploaded(uploaded.getAndSet(null));
        });
        // Rejections, for instance by the .zip extension filter, only show a notification and
        // leave any open archive as it is.
        upload.addFileRejectedListener(event -> showError("File rejected: " + event.getErrorMessage()));

        modeRadio.setItems(ImportMode.values());
        modeRadio.setItemLabelGenerator(ImportMode::getLabel);
        // ADD is the default, so Import needs no confirmation unless REPLACE is chosen.
        modeRadio.setValue(ImportMode.ADD);
        // Changing the mode re-runs the check, because the problems found depend on the mode.
        modeRadio.addValueChangeListener(event -> refreshCheck());

        applyButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        applyButton.addClickListener(event -> confirmAndApply());

        problemList.getStyle().set("color", "var(--vaadin-text-color-error, #c0392b)").set("margin", "0");

        importOptionsLayout.setPadding(false);
        importOptionsLayout.setVisible(false);

        resultDiv.setVisible(false);

        layout.add(upload, importOptionsLayout, resultDiv);
        return layout;
    }

    //
    // An already open upload is disposed when another one is chosen.
    // A failed read leaves nothing open either, the file is not kept around for a second attempt.
    //

    void openUploaded(File file) {
        // Null when no file was captured since the last hand-over.
        if (Objects.isNull(file)) {
            return;
        }
        // The previous archive is closed and the field nulled first, so after a failed open the
        // field stays null and refreshCheck and apply see no stale archive.
        closeArchive();
        // Hides the report of an earlier import, since it belongs to the previous archive.
        resultDiv.setVisible(false);

        try {
            archive = service.open(file);
        } catch (IllegalArgumentException e) {
            showError(e.getMessage());
            importOptionsLayout.setVisible(false);
            return;
        } catch (Exception e) {
            log.warn("Could not read the uploaded backup", e);
            showError("The file could not be read as a backup.");
            importOptionsLayout.setVisible(false);
            return;
        } finally {
            // The temp file is deleted on every path, success included, before the import options
            // are shown.
            deleteQuietly(file);
        }
        showImportOptions();
    }

    private void showImportOptions() {
        final var manifest = archive.getManifest();

        importCheckboxes.clear();
        final var sections = new VerticalLayout();
        sections.setPadding(false);
        sections.setSpacing(false);
        for (BackupSection section : BackupSection.values()) {
            // Only sections present in the archive get a checkbox, so selected(importCheckboxes)
            // can never name a section the archive lacks.
            if (!archive.contains(section)) {
                continue;
            }
            final var checkbox = new Checkbox(labelOf(section, manifest.countOf(section)));
            checkbox.setValue(!section.isOptional());
            // Each tick change re-runs the service check.
            checkbox.addValueChangeListener(event -> refreshCheck());
            importCheckboxes.put(section, checkbox);
            sections.add(checkbox);
        }

        // The 'T' between date and time in the manifest's timestamp is shown as a space.
        final var provenance = hint("Backup of %s, msh-zr %s, written %s."
                .formatted(manifest.host(),
                        manifest.applicationVersion(),
                        manifest.exportedAt().replace('T', ' ')));

        // The mode radio, problem list and Import button are the same instances each time and are
        // moved into the rebuilt layout rather than recreated.
        importOptionsLayout.removeAll();
        importOptionsLayout.add(provenance, sections, modeRadio, problemList, applyButton);
        importOptionsLayout.setVisible(true);
        // Runs the check once for the default ticks, so the problem list and Import button state
        // are correct before any change.
        refreshCheck();
    }

    private void refreshCheck() {
        // The mode radio can change before any archive is open, so the check is skipped then.
        if (Objects.isNull(archive)) {
            return;
        }
        // An empty problem list hides the list and enables Import; any problem disables it.
        final var problems = service.check(archive, selected(importCheckboxes), modeRadio.getValue());
        problemList.removeAll();
        problems.forEach(problem -> problemList.add(new ListItem(problem)));
        problemList.setVisible(!problems.isEmpty());
        applyButton.setEnabled(problems.isEmpty());
    }

    private void confirmAndApply() {
        // Only REPLACE asks for confirmation; ADD applies immediately.
        if (modeRadio.getValue() != ImportMode.REPLACE) {
            apply();
            return;
        }
        final var confirm = new Dialog();
        confirm.setHeaderTitle("Replace the selected sections?");
        confirm.add(new Span("Everything in the selected sections is replaced by the backup. Export first if you want to keep what is there."));
        final var cancel = new Button("Cancel", event -> confirm.close());
        final var replace = new Button("Replace", event -> {
            confirm.close();
            // The dialog closes before apply runs, so an error notification is not left behind an
            // open dialog.
            apply();
        });
        replace.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
        confirm.getFooter().add(cancel, replace);
        confirm.open();
    }

    private void apply() {
        try {
            // Uses the ticks and mode as they are at this click, not as they were at the last
            // check.
            final var report = service.apply(archive, selected(importCheckboxes), modeRadio.getValue());

            resultDiv.removeAll();
            final var heading = new H4("Imported");
            heading.getStyle().set("margin", "0 0 4px 0");
            final var body = new Pre(report.describe());
            body.getStyle().set("white-space", "pre-wrap").set("margin", "0");
            resultDiv.add(heading, body);
            resultDiv.setVisible(true);

            Notification.show("Backup imported", 3000, Notification.Position.BOTTOM_START)
                    .addThemeVariants(NotificationVariant.LUMO_SUCCESS);

            // Counts on the export side can change after an import, so their labels are
            // recomputed.
            refreshExportCounts();
            // findAncestor returns null when the view is not inside MainLayout, in which case no
            // badges are refreshed.
            Optional.ofNullable(findAncestor(MainLayout.class)).ifPresent(MainLayout::refreshRuleBadges);
            // Re-checks the same archive against the changed installation state.
            refreshCheck();
        } catch (IllegalStateException e) {
            showError(e.getMessage());
            refreshCheck();
        } catch (Exception e) {
            log.error("Backup import failed", e);
            showError("The import failed and nothing was changed: " + e.getMessage());
        }
    }

    private void refreshExportCounts() {
        final var counts = service.counts();
        // Only the labels change; the ticks and the selection stay as they were.
        exportCheckboxes.forEach((section, checkbox) -> checkbox.setLabel(labelOf(section, counts.getOrDefault(section, 0))));
    }

    // endregion import

    // region helpers

    static String labelOf(BackupSection section, int count) {
        // SINGLETON sections show their label alone; every other kind appends the count, e.g. a
        // section labelled "Rules" with count 3 gives "Rules (3)".
        return switch (section.getKind()) {
            case SINGLETON -> section.getLabel();
            default -> "%s (%d)".formatted(section.getLabel(), count);
        };
    }

    private static Set<BackupSection> selected(Map<BackupSection, Checkbox> checkboxes) {
        // Boolean.TRUE.equals treats a null checkbox value as unticked, and the EnumSet keeps
        // sections in enum declaration order.
        return checkboxes.entrySet().stream()
                .filter(entry -> Boolean.TRUE.equals(entry.getValue().getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(BackupSection.class)));
    }

    private static void setAll(Map<BackupSection, Checkbox> checkboxes, boolean checked) {
        // These setValue calls are programmatic, so the export listener's dependency ticking does
        // not run, but the selection is recomputed for each checkbox.
        checkboxes.values().forEach(checkbox -> checkbox.setValue(checked));
    }

    private static Span hint(String text) {
        final var span = new Span(text);
        span.getStyle().set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
        span.getStyle().set("font-size", "var(--aura-font-size-s, 13px)");
        return span;
    }

    private static VerticalLayout buildSection(String title, Component... children) {
        final var layout = new VerticalLayout();
        layout.setPadding(true);
        layout.setSpacing(true);
        layout.getStyle().set("border", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)");
        layout.getStyle().set("border-radius", "var(--vaadin-radius-m, 8px)");
        final var label = new H4(title);
        label.getStyle().set("margin", "0 0 8px 0");
        layout.add(label);
        layout.add(children);
        return layout;
    }

    private void showError(String message) {
        Notification.show(message, 8000, Notification.Position.MIDDLE)
                .addThemeVariants(NotificationVariant.LUMO_ERROR);
    }

    private void closeArchive() {
        // Safe to call when nothing is open, which openUploaded and onDetach rely on.
        if (Objects.nonNull(archive)) {
            archive.close();
            archive = null;
        }
    }

    private static void deleteQuietly(File file) {
        try {
            // A file that can't be removed is only logged at debug level and never stops the
            // import flow.
            Files.deleteIfExists(file.toPath());
        } catch (Exception e) {
            log.debug("Could not remove the uploaded file {}", file, e);
        }
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // Releases an open archive when the user leaves the page without importing.
        closeArchive();
        super.onDetach(detachEvent);
    }

    // endregion helpers

    // region testing access

    Set<BackupSection> exportSelection() {
        // Returns the current snapshot that download() would use.
        return exportSelection.get();
    }

    List<String> problems() {
        // Returns the text of each shown problem in display order.
        return problemList.getChildren()
                .map(component -> component.getElement().getText())
                .toList();
    }

    // endregion testing access
}
