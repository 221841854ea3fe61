package msh.app.lib.ui.wizard;

import msh.lib.ui.onlinehelp.OnlineHelpUrl;

/**
 * One page of a rule wizard.
 */
public interface IWizardPage {

    /** Writes the page's input into the edited rule. */
    void apply();

    OnlineHelpUrl getHelpUrl();

    /** Whether the page is shown only to advanced users. */
    boolean isAdvanced();

    /** Checks the input before {@link #apply()}; false keeps the wizard on the page. */
    boolean beforeApply();

    String getWizardPageName();
}
