/*
 * Builds email-picking combo boxes from the user list read once in the constructor. Every combo
 * from build shares the same email list and label map, and typed addresses are accepted as values.
 * The static setValue helper turns null or blank input into a cleared box.
 */
package msh.zr.web.views.policyrules.actions.handlers;

import com.vaadin.flow.component.combobox.ComboBox;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import msh.app.lib.userattributes.UserAttributes;
import msh.zr.web.service.UserAttributesService;

/**
 * Builds a combo box that allows the user to choose a single existing user by email address, and
 * also allows custom email values.
 *
 */
final class RecipientComboFactory {

    /**
     * Non-blank emails in the order the service returns users, with duplicates dropped.
     */
    private final List<String> emails;
    /**
     * The label for an email comes from the first user who has it, because putIfAbsent ignores
     * later duplicates.
     */
    private final Map<String, String> displayByEmail;

    RecipientComboFactory(UserAttributesService userAttributesService) {
        // Users are fetched only here, so combos built later do not show users added after
        // construction.
        List<UserAttributes> users = userAttributesService.list();
        this.emails = users.stream()
                .map(UserAttributes::email)
                .filter(RecipientComboFactory::notBlank)
                .distinct()
                .toList();
        this.displayByEmail = new LinkedHashMap<>();
        users.stream()
                .filter(user -> notBlank(user.email()))
                .forEach(user -> displayByEmail.putIfAbsent(user.email(), userLabel(user)));
    }

    ComboBox<String> build(String label) {
        ComboBox<String> wndComboBox = new ComboBox<>(label);
        wndComboBox.setWidthFull();
        wndComboBox.setAllowCustomValue(true);
        wndComboBox.setClearButtonVisible(true);
        wndComboBox.setItems(emails);
        // Typed addresses have no entry in the map and are shown as the raw email.
        wndComboBox.setItemLabelGenerator(email -> displayByEmail.getOrDefault(email, email));
        // Allowing custom values alone does not select the typed text; this listener makes it the
        // combo's value.
        wndComboBox.addCustomValueSetListener(e -> wndComboBox.setValue(e.getDetail()));
        return wndComboBox;
    }

    /**
     * Null or blank clears the box instead of setting an empty string as a value.
     */
    static void setValue(ComboBox<String> wndComboBox, String value) {
        if (Objects.isNull(value) || value.isBlank()) {
            wndComboBox.clear();
        } else {
            wndComboBox.setValue(value);
        }
    }

    /**
     * Uses the trimmed display name, else "first last" trimmed. With first name "Ann", no last
     * name and email "a@x" this gives "Ann <a@x>". With no name at all it gives just the email.
     */
    private static String userLabel(UserAttributes user) {
        String name = Objects.isNull(user.displayName()) ? "" : user.displayName().trim();
        if (name.isBlank()) {
            String first = Objects.isNull(user.firstName()) ? "" : user.firstName().trim();
            String last = Objects.isNull(user.lastName()) ? "" : user.lastName().trim();
            name = (first + " " + last).trim();
        }

        String email = Objects.isNull(user.email()) ? "" : user.email();
        if (name.isBlank()) {
            return email;
        }
        return name + (email.isBlank() ? "" : " <" + email + ">");
    }

    private static boolean notBlank(String value) {
        return Objects.nonNull(value) && !value.isBlank();
    }

}
