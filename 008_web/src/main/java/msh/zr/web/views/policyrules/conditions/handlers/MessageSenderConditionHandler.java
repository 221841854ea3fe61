/*
 * Builds the Vaadin dialog for a condition on who sent a message, with five match modes chosen by
 * a radio group. Each mode has its own input control; all of them sit on the "Match by" tab, and a
 * visibility toggle shows only the one for the current mode. The user, group and domain lists come
 * from the injected attribute services, and saved choices are found again by id. On OK, only the
 * current mode's control is checked, and a new item is built with just that mode's slot filled,
 * the other slots null and the aliases flag from the second tab.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.MatchByType;
import msh.app.lib.req.desc.DomainMatch;
import msh.app.lib.req.desc.GroupMatch;
import msh.app.lib.req.desc.UserMatch;
import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.UserAttributes;
import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.conditions.MessageSenderConditionItem;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.OnlineHelpLinks;
import msh.zr.web.help.ZrRuleDocs;
import msh.zr.web.help.ZrRulePage;
import msh.zr.web.repository.master.PolicyRuleConditionDetailsRepository;
import msh.zr.web.service.DomainAttributesService;
import msh.zr.web.service.GroupAttributesService;
import msh.zr.web.service.UserAttributesService;

import org.springframework.stereotype.Component;

/**
 * Handler for msh.zr.store.rules.conditions.MessageSenderConditionItem.
 *
 * <p>Shows a "Message sender" condition dialog with five match modes:
 * <ul>
 *     <li>Email address &mdash; free-text pattern with a search pattern choice</li>
 *     <li>User &mdash; pick from the user-attribute catalog</li>
 *     <li>Group &mdash; pick a group; matches mail sent from the list itself</li>
 *     <li>In Group &mdash; pick from the group-attribute catalog</li>
 *     <li>In Domain &mdash; pick from the domain-attribute catalog</li>
 * </ul>
 * A checkbox on the "Aliases" tab controls whether alias addresses are also evaluated.
 */
@Component
public class MessageSenderConditionHandler
        extends JsonPayloadConditionHandler<MessageSenderConditionItem> {

    /**
     * The three services supply the picker lists and the by-id lookups used to prefill the pickers
     * from a saved item.
     */
    private final UserAttributesService userAttributesService;
    private final GroupAttributesService groupAttributesService;
    private final DomainAttributesService domainAttributesService;
    /**
     * Index of the first tab added to the tab sheet; validation switches to it so that an invalid
     * field is visible even when the user is on the Aliases tab.
     */
    private static final int TAB_MATCH_BY = 0;

    public MessageSenderConditionHandler(
            PolicyRuleConditionDetailsRepository repository,
            ObjectMapper objectMapper,
            UserAttributesService userAttributesService,
            GroupAttributesService groupAttributesService,
            DomainAttributesService domainAttributesService) {
        super(repository, objectMapper);
        this.userAttributesService = userAttributesService;
        this.groupAttributesService = groupAttributesService;
        this.domainAttributesService = domainAttributesService;
    }

    // ---- tab builder ----
    /** Wraps field components in an unpadded VerticalLayout suitable as a Tab panel. */
    private static VerticalLayout buildTab(com.vaadin.flow.component.Component... components) {
        var content = new VerticalLayout(components);
        content.setPadding(false);
        content.setSpacing(false);
        // A zero min-width lets the panel shrink inside the flex layout instead of pushing the
        // dialog wider than its set width.
        content.setMinWidth("0");
        return content;
    }

    private static com.vaadin.flow.component.html.Span aliasesHint() {
        var wndHint = new com.vaadin.flow.component.html.Span(
                "Applies when matching by user, group or group membership. Mail sent from "
                + "an alias of the selected account or list, or of a group member, then "
                + "counts as a match.");
        // Theme CSS variables are used, with literal fallbacks for when a variable is undefined.
        wndHint.getStyle()
                .set("color", "var(--vaadin-text-color-secondary, #6b6b76)")
                .set("font-size", "var(--vaadin-font-size-s, 0.875rem)");
        return wndHint;
    }

    private static String matchByLabel(MatchByType t) {
        // The switch expression has no default, so adding a MatchByType constant without a label
        // fails to compile; GROUP is shown as "In Group" and GROUP_ADDRESS as "Group".
        return switch (t) {
            case EMAIL         -> "Email address";
            case USER          -> "User";
            case GROUP         -> "In Group";
            case GROUP_ADDRESS -> "Group";
            case DOMAIN        -> "In Domain";
        };
    }

    private static String userLabel(UserAttributes user) {
        // A blank display name falls back to first and last name joined by a space and trimmed;
        // with only a last name B, " B" trims to "B".
        String display = !Objects.isNull(user.displayName()) && !user.displayName().isBlank() ? user.displayName()
                : trim((Objects.isNull(user.firstName()) ? "" : user.firstName()) + " "
                        + (Objects.isNull(user.lastName()) ? "" : user.lastName()));
        String email = Objects.isNull(user.email()) ? "" : user.email();
        // With no usable name, only the email is shown; with a name D and an email E the label is
        // "D <E>", and with both blank it is empty.
        if (display.isBlank()) return email;
        return display + (email.isBlank() ? "" : " <" + email + ">");
    }

    private static String groupLabel(GroupAttributes group) {
        String name = Objects.isNull(group.name()) ? "" : group.name();
        String email = Objects.isNull(group.email()) ? "" : group.email();
        // Same layout as userLabel: a blank name shows only the email, otherwise "name <email>" or
        // just the name.
        if (name.isBlank()) return email;
        return name + (email.isBlank() ? "" : " <" + email + ">");
    }

    private static UserMatch toUserMatch(UserAttributes user) {
        // Copies the id, email and display name into the match record, turning nulls into empty
        // strings; the first and last name fallback used for labels is not stored.
        return new UserMatch(user.id(),
                Objects.isNull(user.email())       ? "" : user.email(),
                Objects.isNull(user.displayName()) ? "" : user.displayName());
    }

    private static GroupMatch toGroupMatch(GroupAttributes group) {
        // Both group modes use this same record; only the mode in the item tells them apart.
        return new GroupMatch(group.id(),
                Objects.isNull(group.email()) ? "" : group.email(),
                Objects.isNull(group.name())  ? "" : group.name());
    }

    private static DomainMatch toDomainMatch(DomainAttributes domain) {
        return new DomainMatch(domain.id(), Objects.isNull(domain.name()) ? "" : domain.name());
    }

    private static String trim(String s) {
        // Null-safe trim used by userLabel.
        return Objects.isNull(s) ? "" : s.trim();
    }

    @Override public PolicyRuleConditionType conditionType() { return PolicyRuleConditionType.MESSAGE_SENDER; }
    @Override public String menuLabel() { return "Message sender"; }
    @Override protected Class<MessageSenderConditionItem> dataClass() { return MessageSenderConditionItem.class; }

    @Override
    public void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave) {
        var ex = existing instanceof MessageSenderConditionItem m ? m : null;

        Dialog wndDialog = new Dialog();
        wndDialog.setHeaderTitle("Message sender");
        wndDialog.setWidth("520px");

        // ---- Match-by mode selector (radio group) ----
        RadioButtonGroup<MatchByType> wndRadioMatchBy = new RadioButtonGroup<>();
        wndRadioMatchBy.setLabel("Match by");
        wndRadioMatchBy.setItems(MatchByType.EMAIL, MatchByType.USER,
                MatchByType.GROUP_ADDRESS, MatchByType.GROUP, MatchByType.DOMAIN);
        wndRadioMatchBy.setItemLabelGenerator(MessageSenderConditionHandler::matchByLabel);
        // New conditions, and saved items with no mode, start in EMAIL mode.
        wndRadioMatchBy.setValue(
                !Objects.isNull(ex) && !Objects.isNull(ex.matchByType()) ? ex.matchByType() : MatchByType.EMAIL);

        // ---- EMAIL mode controls ----
        TextField wndTextFieldEmail = new TextField("Email address");
        wndTextFieldEmail.setWidthFull();
        wndTextFieldEmail.setHelperText("Separate multiple addresses or patterns with ; (no spaces)");
        wndTextFieldEmail.setValue(!Objects.isNull(ex) && !Objects.isNull(ex.emailAddress()) ? ex.emailAddress() : "");

        RadioButtonGroup<SearchPatternType> wndRadioSearchPattern = new RadioButtonGroup<>();
        wndRadioSearchPattern.setLabel("Match using");
        wndRadioSearchPattern.setItems(SearchPatternType.values());
        wndRadioSearchPattern.setItemLabelGenerator(SearchPatternType::toStringDisplayable);
        // New conditions default to EXACT matching.
        wndRadioSearchPattern.setValue(!Objects.isNull(ex) && !Objects.isNull(ex.searchPatternType())
                ? ex.searchPatternType() : SearchPatternType.EXACT);

        // ---- USER / GROUP / DOMAIN mode controls ----
        ComboBox<UserAttributes> wndComboUser = new ComboBox<>("User");
        wndComboUser.setWidthFull();
        // The catalog is loaded once when the dialog opens; entries added later only appear after
        // the dialog is reopened.
        wndComboUser.setItems(userAttributesService.list());
        wndComboUser.setItemLabelGenerator(MessageSenderConditionHandler::userLabel);
        // The saved user is looked up by id; if it no longer exists, orElse(null) leaves the
        // picker empty, so OK in USER mode asks for a new choice.
        if (!Objects.isNull(ex) && !Objects.isNull(ex.userMatch()))
            wndComboUser.setValue(userAttributesService.findById(ex.userMatch().id()).orElse(null));

        ComboBox<GroupAttributes> wndComboGroupAddress = new ComboBox<>("Group");
        wndComboGroupAddress.setWidthFull();
        wndComboGroupAddress.setItems(groupAttributesService.list());
        wndComboGroupAddress.setItemLabelGenerator(MessageSenderConditionHandler::groupLabel);
        wndComboGroupAddress.setHelperText(
                "Matches a message sent from the list itself, not from one of its members");
        // Both group modes store their choice in groupMatch, so each group picker is filled only
        // when the saved mode is its own; otherwise both would show the same group.
        if (!Objects.isNull(ex) && ex.matchByType() == MatchByType.GROUP_ADDRESS && !Objects.isNull(ex.groupMatch()))
            wndComboGroupAddress.setValue(groupAttributesService.findById(ex.groupMatch().id()).orElse(null));

        ComboBox<GroupAttributes> wndComboGroup = new ComboBox<>("Group");
        wndComboGroup.setWidthFull();
        // The group list is fetched again here, separately from the GROUP_ADDRESS picker above.
        wndComboGroup.setItems(groupAttributesService.list());
        wndComboGroup.setItemLabelGenerator(MessageSenderConditionHandler::groupLabel);
        // This combo is preloaded from groupMatch only when the saved mode is GROUP.
        if (!Objects.isNull(ex) && ex.matchByType() == MatchByType.GROUP && !Objects.isNull(ex.groupMatch()))
            wndComboGroup.setValue(groupAttributesService.findById(ex.groupMatch().id()).orElse(null));

        ComboBox<DomainAttributes> wndComboDomain = new ComboBox<>("Domain");
        wndComboDomain.setWidthFull();
        wndComboDomain.setItems(domainAttributesService.list());
        wndComboDomain.setItemLabelGenerator(DomainAttributes::name);
        if (!Objects.isNull(ex) && !Objects.isNull(ex.domainMatch()))
            wndComboDomain.setValue(domainAttributesService.findById(ex.domainMatch().id()).orElse(null));

        // ---- show only the relevant sub-control per mode ----
        Runnable refreshVisibility = () -> {
            MatchByType mode = wndRadioMatchBy.getValue();
            wndTextFieldEmail.setVisible(mode == MatchByType.EMAIL);
            wndRadioSearchPattern.setVisible(mode == MatchByType.EMAIL);
            wndComboUser.setVisible(mode == MatchByType.USER);
            wndComboGroup.setVisible(mode == MatchByType.GROUP);
            wndComboGroupAddress.setVisible(mode == MatchByType.GROUP_ADDRESS);
            wndComboDomain.setVisible(mode == MatchByType.DOMAIN);
        };
        // Running once before any change makes the dialog open showing only the saved mode's
        // controls. Hidden controls keep their values, but OK reads only the control for the
        // current mode.
        refreshVisibility.run();
        wndRadioMatchBy.addValueChangeListener(e -> refreshVisibility.run());

        // ---- Aliases tab ----
        Checkbox wndCheckboxAliases = new Checkbox("Match the alias addresses as well");
        // A new condition defaults to matching aliases; a saved item keeps its stored flag.
        wndCheckboxAliases.setValue(Objects.isNull(ex) || ex.matchAliases());

        // ---- Tabs layout: "Match by" | "Aliases" ----
        var wndTabSheet = new TabSheet();
        wndTabSheet.setMinWidth("0");
        // Every mode's control is placed on this one tab; refreshVisibility decides which of them
        // is shown.
        wndTabSheet.add("Match by", buildTab(
                wndRadioMatchBy,
                wndTextFieldEmail, wndRadioSearchPattern,
                wndComboUser, wndComboGroupAddress, wndComboGroup, wndComboDomain));
        wndTabSheet.add("Aliases", buildTab(wndCheckboxAliases, aliasesHint()));

        wndDialog.add(wndTabSheet);

        Button wndButtonOk = new Button("OK");
        wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        wndButtonOk.addClickListener(e -> {
            MatchByType mode = wndRadioMatchBy.getValue();
            MessageSenderConditionItem newItem;

            // Each branch checks only its own control and returns early if it is empty. The item
            // constructor takes mode, email, search pattern, user, group, domain and aliases flag
            // in that order; the unused slots are null.
            switch (mode) {
                case EMAIL -> {
                    String email = wndTextFieldEmail.getValue();
                    if (Objects.isNull(email) || email.isBlank()) {
                        wndTabSheet.setSelectedIndex(TAB_MATCH_BY);
                        wndTextFieldEmail.setInvalid(true);
                        wndTextFieldEmail.setErrorMessage("Email address is required");
                        return;
                    }
                    // The address text is trimmed at both ends only, so a ";"-separated list is
                    // stored as one string together with the chosen pattern type.
                    newItem = new MessageSenderConditionItem(MatchByType.EMAIL,
                            email.trim(), wndRadioSearchPattern.getValue(),
                            null, null, null, wndCheckboxAliases.getValue());
                }
                case USER -> {
                    UserAttributes user = wndComboUser.getValue();
                    if (Objects.isNull(user)) {
                        wndTabSheet.setSelectedIndex(TAB_MATCH_BY);
                        wndComboUser.setInvalid(true);
                        wndComboUser.setErrorMessage("Select a user");
                        return;
                    }
                    newItem = new MessageSenderConditionItem(MatchByType.USER,
                            null, null, toUserMatch(user), null, null, wndCheckboxAliases.getValue());
                }
                case GROUP -> {
                    GroupAttributes group = wndComboGroup.getValue();
                    if (Objects.isNull(group)) {
                        wndTabSheet.setSelectedIndex(TAB_MATCH_BY);
                        wndComboGroup.setInvalid(true);
                        wndComboGroup.setErrorMessage("Select a group");
                        return;
                    }
                    newItem = new MessageSenderConditionItem(MatchByType.GROUP,
                            null, null, null, toGroupMatch(group), null, wndCheckboxAliases.getValue());
                }
                case GROUP_ADDRESS -> {
                    GroupAttributes group = wndComboGroupAddress.getValue();
                    if (Objects.isNull(group)) {
                        wndTabSheet.setSelectedIndex(TAB_MATCH_BY);
                        wndComboGroupAddress.setInvalid(true);
                        wndComboGroupAddress.setErrorMessage("Select a group");
                        return;
                    }
                    // Same payload as the GROUP branch except for the mode, which is what tells
                    // the two apart when the item is reopened.
                    newItem = new MessageSenderConditionItem(MatchByType.GROUP_ADDRESS,
                            null, null, null, toGroupMatch(group), null, wndCheckboxAliases.getValue());
                }
                case DOMAIN -> {
                    DomainAttributes domain = wndComboDomain.getValue();
                    if (Objects.isNull(domain)) {
                        wndTabSheet.setSelectedIndex(TAB_MATCH_BY);
                        wndComboDomain.setInvalid(true);
                        wndComboDomain.setErrorMessage("Select a domain");
                        return;
                    }
                    newItem = new MessageSenderConditionItem(MatchByType.DOMAIN,
                            null, null, null, null, toDomainMatch(domain), wndCheckboxAliases.getValue());
                }
                // Returns without saving, so the dialog stays open.
                default -> { return; }
            }
            // The dialog closes only after onSave returns.
            onSave.accept(newItem);
            wndDialog.close();
        });

        Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
        wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);

        // The help link is added before opening, so it is part of the dialog when it first
        // appears.
        OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_MESSAGE_SENDER);
        wndDialog.open();
    }
}
