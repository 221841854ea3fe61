/*
 * Builds a signature form whose controls mirror a WizardState record: setState pushes a state into
 * the controls and currentState reads them back. Each control's value-change listener ends in
 * handleChange, which re-renders a sandboxed preview iframe from the current state with sample
 * values and then hands that state to the onChange callback. All of those listeners share the
 * updating flag, which setState sets while it writes values, so loading a state renders the
 * preview once and does not call onChange. Each field row pairs an enable checkbox with a text
 * value and calls back into the panel's handleChange.
 */
package msh.zr.web.views.templates;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Input;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.Objects;
import java.util.function.Consumer;

import msh.zr.web.service.HtmlTemplateSanitizer;
import msh.zr.web.service.SignatureWizardService;
import msh.zr.web.service.WizardState;
import msh.zr.web.views.HtmlPreviewNoticeLine;

@SuppressWarnings("serial")
public class SignatureWizardPanel extends VerticalLayout {

	private final SignatureWizardService wizardService;
	private final HtmlTemplateSanitizer sanitizer;
	/**
	 * Receives the complete state after a user edit, but not while setState is filling the
	 * controls.
	 */
	private final Consumer<WizardState> onChange;

	/**
	 * Holds a single CLASSIC item; normalizeLayout maps missing ids onto it.
	 */
	private final RadioButtonGroup<String> wndRadioLayout = new RadioButtonGroup<>();

	private final FieldRow wndRowPhoto = new FieldRow("Photo");
	private final FieldRow wndRowFirstName = new FieldRow("First name");
	private final FieldRow wndRowLastName = new FieldRow("Last name");
	private final FieldRow wndRowJobTitle = new FieldRow("Job title");
	private final FieldRow wndRowCompany = new FieldRow("Company");
	private final FieldRow wndRowMail = new FieldRow("Email");
	private final FieldRow wndRowPhoneNumber = new FieldRow("Phone");
	private final FieldRow wndRowMobileNumber = new FieldRow("Mobile");
	private final FieldRow wndRowStreetAddress = new FieldRow("Street address");
	private final FieldRow wndRowPostalCode = new FieldRow("Postal code");
	private final FieldRow wndRowCity = new FieldRow("City");

	private final Select<String> wndSelectFontFamily = new Select<>();
	private final Select<String> wndSelectFontSize = new Select<>();
	private final Input wndInputPrimaryColor = new Input();
	private final Input wndInputSecondaryColor = new Input();

	private final IFrame wndPreview = new IFrame();

	/**
	 * True only while setState writes into the controls; handleChange checks it to tell
	 * programmatic changes from user edits.
	 */
	private boolean updating;

	public SignatureWizardPanel(SignatureWizardService wizardService, HtmlTemplateSanitizer sanitizer,
			Consumer<WizardState> onChange) {
		this.wizardService = wizardService;
		this.sanitizer = sanitizer;
		this.onChange = onChange;
		setPadding(false);
		setSpacing(true);
		setWidthFull();

		buildLayoutRadio();
		add(wndRadioLayout, buildHint(), buildTabs(), buildPreviewSection());

		// The defaults are loaded after buildTabs, so the selects already hold their items when
		// their values are assigned. The updating guard keeps this first load from reaching
		// onChange, but the preview is still rendered once.
		setState(wizardService.defaults());
	}

	public void setState(WizardState state) {
		// The flag is cleared in finally, so an exception in a setter cannot leave every later
		// user edit ignored by handleChange.
		updating = true;
		try {
			wndRadioLayout.setValue(normalizeLayout(state.layoutId()));
			wndSelectFontFamily.setValue(normalizeFont(state.fontFamily()));
			wndSelectFontSize.setValue(normalizeFontSize(state.fontSize()));
			wndInputPrimaryColor.setValue(nullToEmpty(state.primaryColor()));
			wndInputSecondaryColor.setValue(nullToEmpty(state.secondaryColor()));
			wndRowPhoto.setState(state.photo());
			wndRowFirstName.setState(state.firstName());
			wndRowLastName.setState(state.lastName());
			wndRowJobTitle.setState(state.jobTitle());
			wndRowCompany.setState(state.company());
			wndRowMail.setState(state.mail());
			wndRowPhoneNumber.setState(state.phoneNumber());
			wndRowMobileNumber.setState(state.mobileNumber());
			wndRowStreetAddress.setState(state.streetAddress());
			wndRowPostalCode.setState(state.postalCode());
			wndRowCity.setState(state.city());
		} finally {
			updating = false;
		}
		// The preview is refreshed once after all controls are set, rather than once for each
		// control that changed.
		refreshPreview();
	}

	/**
	 * Only the layout is normalized here; the font, size and color values are passed on as the
	 * controls hold them, and each row reports its checkbox and text as shown.
	 */
	public WizardState currentState() {
		return new WizardState(
				normalizeLayout(wndRadioLayout.getValue()),
				wndSelectFontFamily.getValue(),
				wndSelectFontSize.getValue(),
				wndInputPrimaryColor.getValue(),
				wndInputSecondaryColor.getValue(),
				wndRowPhoto.state(),
				wndRowFirstName.state(),
				wndRowLastName.state(),
				wndRowJobTitle.state(),
				wndRowCompany.state(),
				wndRowMail.state(),
				wndRowPhoneNumber.state(),
				wndRowMobileNumber.state(),
				wndRowStreetAddress.state(),
				wndRowPostalCode.state(),
				wndRowCity.state());
	}

	//
	// UI construction
	//

	private void buildLayoutRadio() {
        wndRadioLayout.setLabel("Layout");
        wndRadioLayout.addThemeVariants(RadioGroupVariant.AURA_HORIZONTAL);
        wndRadioLayout.setItems("CLASSIC");
        wndRadioLayout.setItemLabelGenerator(id -> "Classic");
        wndRadioLayout.addValueChangeListener(e -> handleChange());
	}

	private TabSheet buildTabs() {
		TabSheet wndTabs = new TabSheet();
		wndTabs.setWidthFull();
		wndTabs.add("Personal", buildPersonalTab());
		wndTabs.add("Company", buildCompanyTab());
		wndTabs.add("Design", buildDesignTab());
		return wndTabs;
	}

	private FormLayout buildPersonalTab() {
		return fieldsForm(wndRowPhoto, wndRowFirstName, wndRowLastName, wndRowJobTitle, wndRowMail, wndRowPhoneNumber,
				wndRowMobileNumber);
	}

	private FormLayout buildCompanyTab() {
		return fieldsForm(wndRowCompany, wndRowStreetAddress, wndRowPostalCode, wndRowCity);
	}

	private VerticalLayout buildDesignTab() {
        wndSelectFontFamily.setLabel("Font family");
		wndSelectFontFamily.setItems(wizardService.fontFamilies());
        // Maps the generic CSS families to readable labels and shows any other family name
        // unchanged, so "monospace" appears as Fixed Width.
        wndSelectFontFamily.setItemLabelGenerator(font -> switch (font) {
			case "sans-serif" -> "Sans Serif";
			case "serif" -> "Serif";
			case "monospace" -> "Fixed Width";
                        default -> font;
                });
                wndSelectFontFamily.setWidth("240px");
                wndSelectFontFamily.addValueChangeListener(e -> handleChange());
                wndSelectFontSize.setLabel("Font size");
                wndSelectFontSize.setItems(wizardService.fontSizes());
                wndSelectFontSize.setWidth("120px");
                wndSelectFontSize.addValueChangeListener(e -> handleChange());

		// The type attribute turns these plain inputs into the browser's color pickers.
		wndInputPrimaryColor.setType("color");
		wndInputSecondaryColor.setType("color");
                wndInputPrimaryColor.addValueChangeListener(e -> handleChange());
                wndInputSecondaryColor.addValueChangeListener(e -> handleChange());

                HorizontalLayout wndColorsRow = new HorizontalLayout(
                                labeled("Primary color", wndInputPrimaryColor),
                                labeled("Secondary color", wndInputSecondaryColor));
                wndColorsRow.setAlignItems(Alignment.CENTER);
                wndColorsRow.setSpacing(true);

                HorizontalLayout wndFontsRow = new HorizontalLayout(wndSelectFontFamily, wndSelectFontSize);
                wndFontsRow.setSpacing(true);

                VerticalLayout wndTab = new VerticalLayout(wndFontsRow, wndColorsRow);
		wndTab.setPadding(false);
		wndTab.setSpacing(true);
		return wndTab;
	}

	private FormLayout fieldsForm(FieldRow... wndRows) {
		FormLayout wndForm = new FormLayout();
		// The form uses one column on narrow screens and two columns once it is at least 500px
		// wide, so the Personal tab's seven rows fill four lines.
		wndForm.setResponsiveSteps(
				new FormLayout.ResponsiveStep("0", 1),
				new FormLayout.ResponsiveStep("500px", 2));
		wndForm.add(wndRows);
		return wndForm;
	}

	private HorizontalLayout labeled(String label, Input wndInput) {
		Span wndLabel = new Span(label);
		wndLabel.getStyle().set("font-size", "var(--aura-font-size-s, 13px)")
				.set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
		HorizontalLayout wndPair = new HorizontalLayout(wndLabel, wndInput);
		wndPair.setAlignItems(Alignment.CENTER);
		wndPair.setSpacing(true);
		return wndPair;
	}

	private Span buildHint() {
		Span wndHint = new Span(
				"Fields default to merge tokens like {firstName} that are resolved for each user at send time. "
						+ "Replace a value with fixed text, or uncheck a field to leave it out of the signature.");
		wndHint.getStyle().set("font-size", "var(--aura-font-size-s, 13px)")
				.set("color", "var(--vaadin-text-color-secondary, #6b6b76)");
		return wndHint;
	}

	private VerticalLayout buildPreviewSection() {
		wndPreview.setWidthFull();
		wndPreview.setHeight("300px");
		wndPreview.getStyle().set("border", "1px solid var(--vaadin-border-color-secondary, #d5d5dc)");
		wndPreview.getStyle().set("background", "#ffffff");
		// An empty sandbox attribute applies every iframe restriction, so scripts in the rendered
		// signature HTML do not run in the preview.
		wndPreview.getElement().setAttribute("sandbox", "");

		Span wndHint = new Span("Preview with sample data.");
		wndHint.getStyle().set("font-size", "var(--aura-font-size-s, 13px)")
				.set("color", "var(--vaadin-text-color-secondary, #6b6b76)");

		VerticalLayout wndSection = new VerticalLayout(wndHint, HtmlPreviewNoticeLine.create(), wndPreview);
		wndSection.setPadding(false);
		wndSection.setWidthFull();
		return wndSection;
	}

	//
	// Reactive wiring
	//

	private void handleChange() {
		// setState's programmatic writes also land here. Returning early stops each control from
		// triggering its own re-render and stops a half-filled state from being reported to
		// onChange.
		if (updating) {
			return;
		}
		// The preview is redrawn before onChange runs, so the callback fires after the iframe
		// already shows the edit.
		refreshPreview();
		onChange.accept(currentState());
	}

	private void refreshPreview() {
		// Merge tokens are resolved with sample values, and the result is sanitized before it
		// becomes srcdoc, the iframe's inline document.
		String resolved = wizardService.preview(currentState(), TemplateVariableCatalog.sampleValues());
		wndPreview.getElement().setAttribute("srcdoc", sanitizer.sanitize(resolved));
	}

	//
	// Helpers
	//

	private String normalizeLayout(String layoutId) {
		// A null or blank id falls back to CLASSIC, the radio group's only item.
		return Objects.isNull(layoutId) || layoutId.isBlank() ? "CLASSIC" : layoutId;
	}

	private String normalizeFont(String fontFamily) {
		// A family is accepted only if its trimmed form is in the service's list, and it is then
		// returned trimmed: " serif " becomes "serif" when the list holds "serif", while an
		// unlisted name yields the service's default family.
		return wizardService.fontFamilies().contains(nullToEmpty(fontFamily).trim()) ? fontFamily.trim()
				: wizardService.defaults().fontFamily();
	}

	private String normalizeFontSize(String fontSize) {
		// Sizes follow the same rule: a listed size is kept in trimmed form, and anything else is
		// replaced by the default size.
		return wizardService.fontSizes().contains(nullToEmpty(fontSize).trim()) ? fontSize.trim()
				: wizardService.defaults().fontSize();
	}

	private String nullToEmpty(String value) {
		return Objects.isNull(value) ? "" : value;
	}

	/**
	 * One wizard field: a checkbox to enable it plus a value field.
	 */
	private class FieldRow extends HorizontalLayout {

		private final Checkbox wndCheckbox;
		private final TextField wndTextField = new TextField();

                /**
                 * As an inner class, each row calls the enclosing panel's handleChange and
                 * nullToEmpty, so its edits feed the same preview and onChange path.
                 */
                private FieldRow(String label) {
                        wndCheckbox = new Checkbox(label);
                        wndCheckbox.setWidth("160px");
                        wndCheckbox.addValueChangeListener(e -> {
                                // Unchecking only hides the value field without clearing it, so
                                // the text survives in state() and reappears when the box is
                                // checked again.
                                wndTextField.setVisible(Boolean.TRUE.equals(e.getValue()));
                                handleChange();
                        });
                        // LAZY mode reports a value change after a pause in typing rather than on
                        // each keystroke, which limits preview re-renders.
                        wndTextField.setValueChangeMode(ValueChangeMode.LAZY);
                        wndTextField.addValueChangeListener(e -> handleChange());
                        setAlignItems(Alignment.CENTER);
                        setWidthFull();
			add(wndCheckbox, wndTextField);
			setFlexGrow(1, wndTextField);
		}

		private void setState(WizardState.FieldState state) {
			// Setting the checkbox fires its listener, which also sets visibility, while updating
			// suppresses handleChange. The explicit setVisible below keeps visibility correct when
			// the checkbox value is unchanged and no event fires.
			wndCheckbox.setValue(state.enabled());
			wndTextField.setValue(nullToEmpty(state.value()));
			wndTextField.setVisible(state.enabled());
		}

		private WizardState.FieldState state() {
			// Boolean.TRUE.equals treats a null checkbox value as disabled.
			return new WizardState.FieldState(Boolean.TRUE.equals(wndCheckbox.getValue()), wndTextField.getValue());
		}
	}
}
