package msh.app.lib.ui.wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import msh.app.lib.TemplatePosition;
import msh.app.lib.TemplatePositionType;
import msh.app.lib.action.desc.AddSignatureActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.IActionDescCollection;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IUIMessageHandler;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;

/**
 * @brief Positioning for the template-based signature
 */
public class WizardPageSignaturePosition extends JPanel implements IWizardPage {

	/**
	 * @brief Serial version UID
	 */
	private static final long serialVersionUID = -1846633745450415750L;
	/**
	 * @brief Radio button group
	 */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	/**
	 * @brief Position value editor
	 */
	private JTextField wndTextValue;
	/**
	 * @brief Application context
	 */
	private IContext context;
	/**
	 * @brief Position type
	 */
	private JRadioButton wndRadioRegex;
	/**
	 * @brief Position type
	 */
	private JRadioButton wndRadioFixed;
	/**
	 * @brief Help URL
	 */
	private final OnlineHelpUrl onlineHelpUrl;
	/**
	 * @brief Flag that means controls have already been initialized
	 */
	private boolean controlsInitialized = false;

	/**
	 * @brief Apply user input; nothing to do for this page
	 */
	@Override
	public void apply() {}
	/**
	 * @brief Get local-based help url
	 * @return Local-based help url
	 */
	@Override
	public OnlineHelpUrl getHelpUrl() {
		return onlineHelpUrl;
	}
	/**
	 * @brief Is advanced
	 * @return This wizard page is for advanced users
	 */
	@Override
	public boolean isAdvanced() {
		// Always true, so this page is shown only in the advanced set.
		return true;
	}
	/**
	 * @brief Optional check input before applying
	 * @return true if input is valid
	 */
	@Override
	public boolean beforeApply() {
		// Only the fixed mode needs text, and whitespace-only input counts as empty. The default
		// mode accepts any text, including none.
		if (wndRadioFixed.isSelected() && wndTextValue.getText().trim().isEmpty()) {
			IUIMessageHandler msgHandler = context.getAs(IUIMessageHandler.class);
			msgHandler.showInformationMessage("Fixed string for signature positioning cannot be empty!");
			return false;
		}
		return true;
	}
	/**
	 * @brief Constructor
	 * @param context Context
	 * @param onlineHelpUrl The onlineHelpUrl to set
	 */
	public WizardPageSignaturePosition(
		IContext context,
		OnlineHelpUrl onlineHelpUrl
	) {
		this.context = context;
		this.onlineHelpUrl = onlineHelpUrl;
		wndTextValue = new JTextField();
		wndTextValue.setColumns(10);
		
		wndRadioRegex = new JRadioButton("Use default signature positioning method");
		wndRadioRegex.addActionListener(new ActionListenerImplementation());
		wndRadioRegex.setSelected(true);
		buttonGroup.add(wndRadioRegex);
		
		wndRadioFixed = new JRadioButton("Use fixed string to insert signature");
		wndRadioFixed.addActionListener(new ActionListenerImplementation());
		buttonGroup.add(wndRadioFixed);
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(wndRadioFixed)
						.addComponent(wndRadioRegex)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(21)
							.addComponent(wndTextValue, GroupLayout.DEFAULT_SIZE, 409, Short.MAX_VALUE)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(wndRadioRegex)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(wndRadioFixed)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(wndTextValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(220, Short.MAX_VALUE))
		);
		this.setLayout(groupLayout);
		// Set before the first update so the text field starts disabled, matching the default
		// regex selection.
		controlsInitialized = true;
		updateControlsState();
	}
	/**
	 * @brief action listener implementation
	 */
	private final class ActionListenerImplementation implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateControlsState();
		}
	}
	/**
	 * @brief Get page name
	 */
	@Override
	public String getWizardPageName() {
		return "Positioning";
	}

	/**
	 * @brief Update internal components state with user input
	 */
	private void updateControlsState() {
		// Guards calls made before the constructor has created and laid out all controls.
		if (!controlsInitialized) {
			return;
		}
		boolean enableFixedText = wndRadioFixed.isSelected();
		wndTextValue.setEnabled(enableFixedText);
	}
	/**
	 * @return Positioning config from UI fields
	 */
	public TemplatePosition getPosition() {
		TemplatePosition position = new TemplatePosition();
		// Any selection other than the default radio maps to FIXED. The text is stored in both
		// modes, even though the field is disabled in the default one.
		position.setType(wndRadioRegex.isSelected() ? TemplatePositionType.REGEX : TemplatePositionType.FIXED);
		position.setValue(wndTextValue.getText());
		return position;
	}

	/**
	 * @brief Use actions
	 * @param actions Actions
	 */
	public void setActions(IActionDescCollection actions) {
		// Only the first action is read. If it is missing or not a signature action, the page
		// keeps its current state.
		IActionDesc first = actions.getFirst();
		if (first == null) {
			return;
		}
		if (!(first instanceof AddSignatureActionDesc)) {
			return;
		}
		AddSignatureActionDesc desc = (AddSignatureActionDesc)first;
		TemplatePosition position = desc.getPosition();
		// A grouped radio button cannot be deselected directly. The button set to true is the one
		// that ends selected, and the group clears the other. If the type matches neither value,
		// the previous selection stays.
		wndRadioRegex.setSelected(position.getType() == TemplatePositionType.REGEX);
		wndRadioFixed.setSelected(position.getType() == TemplatePositionType.FIXED);
		wndTextValue.setText(position.getValue());
		// Re-syncs the text field's enabled state, since setSelected on the buttons does not fire
		// their action listeners.
		updateControlsState();
	}

}
