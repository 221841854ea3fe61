package msh.zr.web.views;

import com.vaadin.flow.component.checkbox.Checkbox;

import java.util.function.Consumer;

/** Compact ON/OFF toggle built on the {@link Checkbox} component,
 * styled through the "toggle-switch" class name. */
public class ToggleSwitch extends Checkbox {

	/** @param ariaLabel accessible label for the toggle
	 * @param onToggle   called with the new value whenever the value changes */
	public ToggleSwitch (boolean value, String ariaLabel, Consumer<Boolean> onToggle) {
		// The initial value is set before the listener is added, so construction never calls
		// onToggle.
		super(value);
		this.addClassName("toggle-switch");
		this.setAriaLabel(ariaLabel);
		// Also fires for setValue calls from code, not only user clicks. A null value reaches
		// onToggle as false.
		this.addValueChangeListener(e ->
				onToggle.accept(Boolean.TRUE.equals(e.getValue())));
	}

}
