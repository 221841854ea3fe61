/*
 * Wraps a browser-side rich text editor as a Vaadin field whose String value mirrors the client
 * element's value property. The server drives the editor by calling the client functions
 * insertText, focusStart and applyLink. The client asks for a link by firing a link-requested
 * event that carries the selected text. That event opens a dialog built on the server, and
 * pressing Insert sends the display text and URL back through applyLink, so the link is applied in
 * the browser rather than by changing the value on the server.
 */
package msh.zr.web.views.templates;

import com.vaadin.flow.component.AbstractSinglePropertyField;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;

import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrHelpPage;

@SuppressWarnings("serial")
@Tag("quill-editor")
@JsModule("./quill-editor.js")
@NpmPackage.Container({
		// These npm packages are installed for the frontend build so that quill-editor.js can
		// import them.
		@NpmPackage(value = "quill", version = "2.0.3"),
		// 3.1.1: the newest version the npm registry serves (3.2.0 is not published)
		@NpmPackage(value = "@enzedonline/quill-blot-formatter2", version = "3.1.1"),
		@NpmPackage(value = "quill-table-better", version = "1.2.3")
})
public class QuillEditor extends AbstractSinglePropertyField<QuillEditor, String> implements HasSize {

	public QuillEditor() {
		// Binds the field to the element's value property and starts it as an empty string.
		super("value", "", false);
		setWidthFull();
		// addEventData makes the client send event.detail.text with each link-requested event;
		// when that path is absent, asString falls back to an empty string and the dialog opens
		// with nothing prefilled from a selection.
		getElement().addEventListener("link-requested",
                                e -> openLinkDialog(
                                                e.getEventData().path("event.detail.text").asString("")))
				.addEventData("event.detail.text");
	}

	public void insertVariable(String token) {
		// A null or blank token returns before any insertText call reaches the client.
		if (Objects.isNull(token) || token.isBlank()) {
			return;
		}
		getElement().callJsFunction("insertText", token);
	}

	public void focusStart() {
		getElement().callJsFunction("focusStart");
	}

	private void openLinkDialog(String selectedText) {
		Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Insert Link");
		wndDialog.setWidth("420px");
		// The trimmed selection seeds both fields: selecting " docs " fills Display and Link with
		// "docs", while no selection leaves Display empty and puts only the scheme prefix into
		// Link.
		String selection = nullToEmpty(selectedText).trim();

		TextField wndTextFieldDisplay = new TextField("Display");
		wndTextFieldDisplay.setWidthFull();
		wndTextFieldDisplay.setValue(selection);
		TextField wndTextFieldLink = new TextField("Link");
		wndTextFieldLink.setWidthFull();
		wndTextFieldLink.setValue(selection.isBlank() ? "https://" : selection);

                Button wndButtonInsert = new Button("Insert", e -> {
			String url = wndTextFieldLink.getValue().trim();
                        if (url.isBlank() || "https://".equals(url)) {
                                wndTextFieldLink.setErrorMessage("Link is required");
                                wndTextFieldLink.setInvalid(true);
                                return;
                        }
                        getElement().callJsFunction("applyLink", wndTextFieldDisplay.getValue().trim(), url);
                        wndDialog.close();
                });
                wndButtonInsert.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
                Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());

		VerticalLayout wndFields = new VerticalLayout(wndTextFieldDisplay, wndTextFieldLink);
		wndFields.setPadding(false);
		wndFields.setSpacing(false);
		wndDialog.add(wndFields);
		wndDialog.getFooter().add(wndButtonInsert, wndButtonCancel);
		OnlineHelpLinks.addToDialog(wndDialog, ZrHelpPage.TEMPLATES_CREATING);
		wndDialog.open();
		// With no selection the cursor starts in Display; with a selection, which has already
		// filled Display, it starts in Link.
		if (wndTextFieldDisplay.getValue().isBlank()) {
			wndTextFieldDisplay.focus();
		} else {
			wndTextFieldLink.focus();
		}
	}

	private String nullToEmpty(String value) {
		return Objects.isNull(value) ? "" : value;
	}
}
