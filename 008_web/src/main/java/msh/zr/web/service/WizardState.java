package msh.zr.web.service;

/**
 * Wizard state: layout, font and color settings, plus each
 * name/job/contact field with its enabled flag and value.
 */
public record WizardState(
        String layoutId,
        String fontFamily, String fontSize, String primaryColor, String secondaryColor,
        WizardState.FieldState photo,
        WizardState.FieldState firstName, WizardState.FieldState lastName, WizardState.FieldState jobTitle,
        WizardState.FieldState company,
        WizardState.FieldState mail,
        WizardState.FieldState phoneNumber, WizardState.FieldState mobileNumber,
        WizardState.FieldState streetAddress, WizardState.FieldState postalCode, WizardState.FieldState city) {

    /** One editable field: its inclusion flag and its (possibly empty) value. */
    public record FieldState(boolean enabled, String value) {
    }
}
