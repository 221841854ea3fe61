/*
 * Custom form field that holds one TemplateItem, shown as a read-only name box with a button that
 * opens a picker dialog fed with the service's templates. The chosen item lives in the value
 * field: setPresentationValue stores it and displays its name, generateModelValue returns it, and
 * the picker callback does both so that a pick reaches the field's value listeners.
 */
package msh.zr.web.views.templates;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;

import msh.zr.web.service.TemplatesService;

/** Template field: shows the chosen template and a "Choose..." button that opens a picker. */
public class TemplateField extends CustomField<TemplateItem> {

	/**
	 * Marked transient so the service is left out of the component's serialized state.
	 */
	private final transient TemplatesService templatesService;

	private final TextField wndTextFieldName = new TextField();

	private TemplateItem value;

	public TemplateField(String label, TemplatesService templatesService) {
		this.templatesService = templatesService;
		setLabel(label);
		setWidthFull();

		wndTextFieldName.setReadOnly(true);
		wndTextFieldName.setWidthFull();
		wndTextFieldName.setPlaceholder("No template chosen");

		Button wndButtonChoose = new Button("Choose...", e -> openPicker());

		HorizontalLayout layout = new HorizontalLayout(wndTextFieldName, wndButtonChoose);
		layout.setWidthFull();
		layout.setAlignItems(FlexComponent.Alignment.CENTER);
		layout.expand(wndTextFieldName);
		add(layout);
	}

	@Override
	protected TemplateItem generateModelValue() {
		return value;
	}

	@Override
	protected void setPresentationValue(TemplateItem newPresentationValue) {
		value = newPresentationValue;
		// A null item shows an empty string, so the placeholder appears.
		wndTextFieldName.setValue(Objects.isNull(newPresentationValue) ? "" : newPresentationValue.getName());
	}

	private void openPicker() {
		new TemplatePickerDialog(
			templatesService.getTemplates(),
			Objects.isNull(value) ? null : value.getId(),
			item -> {
				setPresentationValue(item);
				// updateValue makes CustomField read generateModelValue and fire a value change,
				// whereas setPresentationValue alone only changes what is displayed.
				updateValue();
			}
		).open();
	}
}
