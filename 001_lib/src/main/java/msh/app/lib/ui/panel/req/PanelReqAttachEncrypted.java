/*
 * Edits an AttachEncryptedReqDesc condition in a dialog panel. The constructor lays out a text
 * label, two check boxes and a size row in one GridBagLayout column, then loads the description's
 * values into the controls. getDesc builds a new description from whatever the controls show when
 * it is called. No control registers a listener, so the OK state is set once in the constructor
 * and never depends on input.
 */
package msh.app.lib.ui.panel.req;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serial;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import msh.app.lib.SizeUnit;
import msh.app.lib.req.desc.AttachEncryptedReqDesc;
import msh.app.lib.req.iface.IReqDesc;
import msh.app.lib.ui.DescPanelEvent;
import msh.app.lib.ui.panel.AbstractDescPanel;
import msh.lib.base.iface.IContext;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;

public class PanelReqAttachEncrypted extends AbstractDescPanel<IReqDesc> {

    @Serial
    private static final long serialVersionUID = 3316093785260470179L;

    private final transient IContext context;
    private final OnlineHelpUrl onlineHelpUrl;

    private final JCheckBox wndCheckBoxNested = new JCheckBox("Inspect archives inside archives");
    private final JCheckBox wndCheckBoxUnreadable = new JCheckBox("Treat archives that cannot be read (damaged) as encrypted");
    /**
     * Initial value 20, minimum 1, no upper bound (null) and step 1, all as Long, so getValue
     * returns a Long; getDesc reads it through Number.
     */
    private final JSpinner wndSpinnerMaxSize = new JSpinner(new SpinnerNumberModel(20L, 1L, null, 1L));
    private final JComboBox<SizeUnit> wndComboBoxMaxSizeUnit = new JComboBox<>(SizeUnit.values());

    public PanelReqAttachEncrypted(final IContext context, final AttachEncryptedReqDesc desc,
                                   final OnlineHelpUrl onlineHelpUrl) {
        this.context = context;
        this.onlineHelpUrl = onlineHelpUrl;
        setLayout(new GridBagLayout());

        final var wndLabelFormats = new JLabel("Matches password protected archives: ZIP, 7z and RAR, also when renamed.");
        add(wndLabelFormats, cell(0));
        add(wndCheckBoxNested, cell(1));
        add(wndCheckBoxUnreadable, cell(2));

        final var wndLabelMaxSize = new JLabel("Largest attachment to inspect:");
        wndLabelMaxSize.setDisplayedMnemonic('l');
        wndLabelMaxSize.setLabelFor(wndSpinnerMaxSize);
        // Fixes the width at 80 pixels but keeps the spinner's natural height, so the field does
        // not shrink to fit its digits.
        wndSpinnerMaxSize.setPreferredSize(new Dimension(80, wndSpinnerMaxSize.getPreferredSize().height));
        // A JPanel's default FlowLayout keeps the label, spinner and unit box side by side in one
        // grid cell.
        final var wndPanelMaxSize = new JPanel();
        wndPanelMaxSize.add(wndLabelMaxSize);
        wndPanelMaxSize.add(wndSpinnerMaxSize);
        wndPanelMaxSize.add(wndComboBoxMaxSizeUnit);
        add(wndPanelMaxSize, cell(3));
        // An empty panel with weighty 1 in the last row takes all spare height, which pushes rows
        // 0 to 3 to the top instead of leaving them centred vertically.
        add(new JPanel(), filler(4));

        wndCheckBoxNested.setSelected(desc.isInspectNested());
        wndCheckBoxUnreadable.setSelected(desc.isUnreadableAsEncrypted());
        // Raises a stored size below the spinner's minimum of 1 to 1, so a stored 0 is shown as 1.
        wndSpinnerMaxSize.setValue(Math.max(1L, desc.getMaxSize()));
        wndComboBoxMaxSizeUnit.setSelectedItem(desc.getMaxSizeUnit());

        updateControlsState();
    }

    @Override
    public IReqDesc getDesc() {
        // Each call returns a fresh description built from the current control state, with the
        // spinner value narrowed to long and the combo item cast back to SizeUnit.
        return new AttachEncryptedReqDesc(
            wndCheckBoxNested.isSelected(),
            wndCheckBoxUnreadable.isSelected(),
            ((Number) wndSpinnerMaxSize.getValue()).longValue(),
            (SizeUnit) wndComboBoxMaxSizeUnit.getSelectedItem());
    }

    @Override
    public String getDescription() {
        return "Match messages carrying a password protected archive.";
    }

    @Override
    public String getWindowTitle() {
        return "Attachment Encrypted";
    }

    @Override
    public void updateControlsState() {
        final var event = new DescPanelEvent(this);
        event.enableButtonOK = true;
        fireUpdateControlsEvent(event);
    }

    @Override
    public OnlineHelpUrl getHelpUrl() {
        return onlineHelpUrl;
    }

    /**
     * Every row sits in column 0, anchored left, with weightx 1 so the column spans the panel
     * width; insets are 4 above, 2 below and 8 on each side.
     */
    private static GridBagConstraints cell(final int row) {
        final var constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(4, 8, 2, 8);
        return constraints;
    }

    /**
     * Same cell as row, plus weighty 1 so this row absorbs the leftover vertical space.
     */
    private static GridBagConstraints filler(final int row) {
        final var constraints = cell(row);
        constraints.weighty = 1.0;
        return constraints;
    }

}
