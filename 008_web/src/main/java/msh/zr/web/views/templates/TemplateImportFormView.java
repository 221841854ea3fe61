package msh.zr.web.views.templates;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.flow.server.streams.UploadMetadata;

import jakarta.annotation.security.PermitAll;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import msh.app.lib.templates.HtmlTemplateReader;
import msh.app.lib.templates.Template;
import msh.zr.web.service.HtmlTemplateSanitizer;
import msh.zr.web.service.TemplateContentConverter;
import msh.zr.web.service.TemplatesService;
import msh.zr.web.views.MainLayout;

// -----------------------------------------------------------------------------
// Import form. Html, text and image files are uploaded; the Html area is
// recomputed from the raw Html and the uploaded images after each Html
// upload, image change or embed-type change. A text file upload replaces
// the Text area.
// -----------------------------------------------------------------------------
@Route(value = "templates/import/:templateId?", layout = MainLayout.class)
@PageTitle("Template - MSH Zimbra Rules")
@PermitAll
public class TemplateImportFormView extends TemplateFormViewBase {

    private final RadioButtonGroup<Template.TemplateEmbedImagesType> wndRadioEmbed = new RadioButtonGroup<>();
    private final Span wndLabelHtmlStatus = new Span();
    private final Span wndLabelTextStatus = new Span();
    private final Span wndLabelImagesStatus = new Span();

    // Raw file content and uploaded images; the Html area is recomputed
    // from these after any upload or embed-type change.
    private String rawHtml = "";
    /**
     * Keyed by file name, so re-uploading a file with the same name replaces its bytes. Insertion
     * order is kept.
     */
    private final Map<String, byte[]> uploadedImages = new LinkedHashMap<>();

    public TemplateImportFormView(TemplatesService templatesService,
                                  HtmlTemplateSanitizer sanitizer,
                                  TemplateContentConverter converter) {
        super(templatesService, sanitizer, converter);
        initForm(buildImportSection());
    }

    // Single card with Html and Text tabs holding the upload areas. The Html
    // and Images uploads sit in the Html tab; the Text file upload sits in
    // the Text tab.
    private VerticalLayout buildImportSection() {
        Upload wndUploadHtml = new Upload(UploadHandler.inMemory(
                (UploadMetadata metadata, byte[] data) -> {
                    // The bytes are always decoded as UTF-8, whatever charset the file declares.
                    this.rawHtml = new String(data, java.nio.charset.StandardCharsets.UTF_8);
                    recomputeHtml();
                }));
        wndUploadHtml.setAcceptedFileExtensions(".html", ".htm");
        wndUploadHtml.setAcceptedMimeTypes("text/html");
        wndUploadHtml.setMaxFiles(1);
        wndUploadHtml.setUploadButton(new Button("Upload Html file...", VaadinIcon.UPLOAD.create()));

        Upload wndUploadText = new Upload(UploadHandler.inMemory(
                (UploadMetadata metadata, byte[] data) -> {
                    // A text upload goes straight into the bound Text area and does not touch
                    // rawHtml or the images.
                    this.wndTextAreaText.setValue(new String(data, java.nio.charset.StandardCharsets.UTF_8));
                    updateContentStatus();
                }));
        wndUploadText.setAcceptedFileExtensions(".txt");
        wndUploadText.setAcceptedMimeTypes("text/plain");
        wndUploadText.setMaxFiles(1);
        wndUploadText.setUploadButton(new Button("Upload text file...", VaadinIcon.UPLOAD.create()));

        Upload wndUploadImages = new Upload(UploadHandler.inMemory(
                (UploadMetadata metadata, byte[] data) -> {
                    // Recomputes with the embed type currently selected, so images uploaded after
                    // the Html still get inlined.
                    this.uploadedImages.put(metadata.fileName(), data);
                    recomputeHtml();
                    updateImagesStatus();
                }));
        wndUploadImages.setAcceptedMimeTypes("image/*");
        wndUploadImages.setUploadButton(new Button("Upload images...", VaadinIcon.UPLOAD.create()));
        wndUploadImages.addFileRemovedListener(e -> {
            // Removal is matched by file name only, the same key used on upload.
            this.uploadedImages.remove(e.getFileName());
            recomputeHtml();
            updateImagesStatus();
        });

        styleStatus(this.wndLabelHtmlStatus);
        styleStatus(this.wndLabelTextStatus);
        styleStatus(this.wndLabelImagesStatus);

        this.wndRadioEmbed.setLabel("Images");
        this.wndRadioEmbed.setItems(Template.TemplateEmbedImagesType.values());
        // This switch expression covers every enum constant with no default, so adding a constant
        // fails to compile until it gets a label.
        this.wndRadioEmbed.setItemLabelGenerator(type -> switch (type) {
            case ATTACH_IMAGES -> "Attach images";
            case EMBED_IMAGES -> "Embed images";
            case DONT_EMBED -> "Don't embed images";
        });
        this.binder.forField(this.wndRadioEmbed)
                .bind(TemplateItem::getEmbedImagesType, TemplateItem::setEmbedImagesType);
        // This also fires when setBean sets the stored embed type, which is why beforeBeanBound
        // prepares rawHtml and clears the images first.
        this.wndRadioEmbed.addValueChangeListener(e -> recomputeHtml());

        // Html tab: the Html and Images uploads side by side, followed by
        // the status lines, the images hint and the embed-type selector.
        Span wndImagesHint = new Span("Upload the image files referenced by the Html.");
        styleStatus(wndImagesHint);

        // Strip the uploads' own border, padding and margin inside the tab.
        wndUploadHtml.getStyle().set("border", "none").set("padding", "0").set("margin", "0");
        wndUploadImages.getStyle().set("border", "none").set("padding", "0").set("margin", "0");
        HorizontalLayout wndUploadsRow = new HorizontalLayout(wndUploadHtml, wndUploadImages);
        wndUploadsRow.setAlignItems(FlexComponent.Alignment.START);

        VerticalLayout wndHtmlTab = new VerticalLayout(
                wndUploadsRow,
                this.wndLabelHtmlStatus,
                wndImagesHint,
                this.wndLabelImagesStatus,
                this.wndRadioEmbed);
        wndHtmlTab.setPadding(false);
        wndHtmlTab.setMinWidth("0");

        wndUploadText.getStyle().set("border", "none").set("padding", "0").set("margin", "0");
        VerticalLayout wndTextTab = new VerticalLayout(wndUploadText, this.wndLabelTextStatus);
        wndTextTab.setPadding(false);
        wndTextTab.setMinWidth("0");

        TabSheet wndImportTabs = new TabSheet();
        wndImportTabs.setWidthFull();
        // Let the columns shrink below the embedded uploads' natural width
        // so the tab content fits the container instead of overflowing.
        wndImportTabs.setMinWidth("0");
        wndImportTabs.add("Html", wndHtmlTab);
        wndImportTabs.add("Text", wndTextTab);

        return buildSection("Import from files", wndImportTabs);
    }

    // Inlines the uploaded images unless the embed type is DONT_EMBED and
    // pushes the result into the Html text area. Runs after any upload or
    // embed-type change; skipped by onBeanLoaded() so loaded content is shown
    // as stored.
    private void recomputeHtml() {
        // Only DONT_EMBED keeps the raw Html. Any other value, including an empty selection, goes
        // through inlineImages.
        String html = this.wndRadioEmbed.getValue() == Template.TemplateEmbedImagesType.DONT_EMBED
                ? this.rawHtml
                : HtmlTemplateReader.inlineImages(this.rawHtml, this.uploadedImages);
        // The text area receives "" in place of a null result.
        this.wndTextAreaHtml.setValue(Objects.isNull(html) ? "" : html);
        updateContentStatus();
    }

    private void updateContentStatus() {
        this.wndLabelHtmlStatus.setText(statusText("Html", this.wndTextAreaHtml.getValue()));
        this.wndLabelTextStatus.setText(statusText("Text", this.wndTextAreaText.getValue()));
    }

    private void updateImagesStatus() {
        int count = this.uploadedImages.size();
        // For example, two distinct file names give "2 image(s) uploaded."
        this.wndLabelImagesStatus.setText(count == 0
                ? "No images uploaded."
                : "%d image(s) uploaded.".formatted(count));
    }

    private String statusText(String label, String content) {
        // The count is in Java chars. For example, 120 chars gives "Html content loaded (120
        // characters)."
        int length = Objects.isNull(content) ? 0 : content.length();
        return length == 0
                ? "No %s content loaded.".formatted(label)
                : "%s content loaded (%d characters).".formatted(label, length);
    }

    @Override
    protected Template.TemplateType templateType() {
        return Template.TemplateType.IMPORTED;
    }

    // Resets the transient upload state before the bean loads: stored
    // content is treated as the base, and images only apply to files
    // uploaded in this session.
    @Override
    protected void beforeBeanBound() {
        this.uploadedImages.clear();
        // Stored Html becomes the base, so an image uploaded later is inlined into the stored
        // content instead of into an empty string.
        this.rawHtml = nullToEmpty(this.bean.getHtmlContent());
    }

    // Show the stored content as-is; recomputing here would apply the
    // current embed type to content that was stored earlier.
    @Override
    protected void onBeanLoaded() {
        // Only refreshes the status lines; the Html area keeps whatever binding left in it.
        updateContentStatus();
        updateImagesStatus();
    }

    // Nothing extra to persist: the text areas are bound fields and the
    // embed type is bound via the RadioButtonGroup.
    @Override
    protected void beforeSave() {
    }
}
