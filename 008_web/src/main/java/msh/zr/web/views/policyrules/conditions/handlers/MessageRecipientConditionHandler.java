/*
 * Builds and runs a modal editor for a message recipient condition: it restores an existing item
 * into Vaadin fields and turns the user's choices back into a new MessageRecipientConditionItem.
 * openDialog creates each field, prefills it from the existing item or a default, spreads the
 * fields over four tabs, and wires a radio listener that shows only the inputs of the chosen match
 * mode. The OK handler validates the recipient selection and the mode's own input, jumps to the
 * tab holding a failing field, and only then passes the new item to onSave and closes the dialog.
 * The injected user, group and domain services fill the combo lists and resolve stored ids back
 * into selectable entries, while static helpers build labels and map selections into the stored
 * match records.
 */
package msh.zr.web.views.policyrules.conditions.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextField;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.MatchByType;
import msh.app.lib.ParticipantType;
import msh.app.lib.req.desc.DomainMatch;
import msh.app.lib.req.desc.GroupMatch;
import msh.app.lib.req.desc.UserMatch;
import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.UserAttributes;
import msh.lib.base.SearchPatternType;
import msh.zr.store.rules.conditions.MessageRecipientConditionItem;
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
 * Editor for one message recipient check. The editor is organised into four
 * tabs: {@code Match by} (what to compare: an email address or pattern, a user
 * account, a group address, membership in a group or a domain),
 * {@code Search in} (which of To / Cc / Bcc to read), {@code Match when} (any
 * or all recipients), and {@code Aliases} (whether alias addresses also count
 * as a match). Matching "in a group" checks the group's members, not the group
 * address itself.
 */
@Component
public class MessageRecipientConditionHandler extends JsonPayloadConditionHandler<MessageRecipientConditionItem> {

	/**
	 * Supplies the User combo list and resolves a stored user id back into an entry when an
	 * existing condition is reopened.
	 */
	private final UserAttributesService userAttributesService;
	/**
	 * Feeds both group combos, the group-address one and the group-membership one, and resolves a
	 * stored group id.
	 */
	private final GroupAttributesService groupAttributesService;
	/**
	 * Feeds the Domain combo and resolves a stored domain id.
	 */
	private final DomainAttributesService domainAttributesService;

	public MessageRecipientConditionHandler(final PolicyRuleConditionDetailsRepository repository,
			final ObjectMapper objectMapper, final UserAttributesService userAttributesService,
			final GroupAttributesService groupAttributesService,
			final DomainAttributesService domainAttributesService) {
		// The repository and mapper go only to the base handler; this class itself uses just the
		// three attribute services.
		super(repository, objectMapper);
		this.userAttributesService = userAttributesService;
		this.groupAttributesService = groupAttributesService;
		this.domainAttributesService = domainAttributesService;
	}

	@Override
	public PolicyRuleConditionType conditionType() {
		// Ties this handler to the message recipient condition type.
		return PolicyRuleConditionType.MESSAGE_RECIPIENT;
	}

	@Override
	public String menuLabel() {
		return "Message recipient";
	}

	@Override
	protected Class<MessageRecipientConditionItem> dataClass() {
		// The record type this handler builds on save and reads back when editing.
		return MessageRecipientConditionItem.class;
	}

	/** Source of the editor's Search in CheckboxGroup. */
	private static final List<ParticipantType> RECIPIENT_KINDS = List.of(ParticipantType.TO, ParticipantType.CC,
			ParticipantType.BCC);

	/** Positions of the tabs, so save can jump to a field. */
	private static final int TAB_MATCH_BY = 0;
	/**
	 * These indexes must follow the order of the wndTabSheet.add calls below, where Match by is
	 * added first and Search in second; reordering the tabs would send validation errors to the
	 * wrong tab.
	 */
	private static final int TAB_SEARCH_IN = 1;

	@Override
	public void openDialog(final ZrRuleDocs rule, final PolicyRuleConditionData existing,
		  final Consumer<PolicyRuleConditionData> onSave) {
		// A null or differently typed existing value is handled as a new condition, so every field
		// below falls back to its default.
		final MessageRecipientConditionItem existingItem = existing instanceof MessageRecipientConditionItem m ? m : null;

		final Dialog wndDialog = new Dialog();
		wndDialog.setHeaderTitle("Message recipient");
		wndDialog.setWidth("560px");

		final RadioButtonGroup<MatchByType> wndRadioMatchBy = new RadioButtonGroup<>();
		wndRadioMatchBy.setLabel("Match by");
		wndRadioMatchBy.setItems(MatchByType.EMAIL, MatchByType.USER, MatchByType.GROUP_ADDRESS, MatchByType.GROUP,
			  MatchByType.DOMAIN);
		wndRadioMatchBy.setItemLabelGenerator(MessageRecipientConditionHandler::matchByLabel);
		// A new condition, or a stored one with no mode, starts in email mode.
		wndRadioMatchBy.setValue(
			  (Objects.isNull(existingItem) || Objects.isNull(existingItem.matchByType())) ? MatchByType.EMAIL
				: existingItem.matchByType());

		/* Email address or pattern; shown only when matching by email. */
		final TextField wndTextFieldEmail = new TextField("Email address");
		wndTextFieldEmail.setWidthFull();
		wndTextFieldEmail.setHelperText("Separate multiple addresses or patterns with ; (no spaces)");
		// An empty string is used instead of null so the text field always holds a value.
		wndTextFieldEmail.setValue(
			  (Objects.isNull(existingItem) || Objects.isNull(existingItem.emailAddress())) ? ""
				: existingItem.emailAddress());

		final RadioButtonGroup<SearchPatternType> wndRadioSearchPattern = new RadioButtonGroup<>();
		wndRadioSearchPattern.setLabel("Match using");
		wndRadioSearchPattern.setItems(SearchPatternType.values());
		wndRadioSearchPattern.setItemLabelGenerator((final SearchPatternType item) -> item.toStringDisplayable());
		// The pattern mode defaults to EXACT and is saved only in email mode; the other modes
		// store null for it.
		wndRadioSearchPattern.setValue(
			  (Objects.isNull(existingItem) || Objects.isNull(existingItem.searchPatternType())) ? SearchPatternType.EXACT
				: existingItem.searchPatternType());

		/* Matches the selected user account. */
		final ComboBox<UserAttributes> wndComboUser = new ComboBox<>("User");
		wndComboUser.setWidthFull();
		// The list is read once when the dialog opens, so accounts added while it is open do not
		// appear until it is reopened.
		wndComboUser.setItems(userAttributesService.list());
		wndComboUser.setItemLabelGenerator(MessageRecipientConditionHandler::userLabel);
		if (Objects.nonNull(existingItem) && Objects.nonNull(existingItem.userMatch())) {
			// If the stored user id no longer resolves, the combo stays empty, and pressing OK in
			// user mode then fails with "Select a user" until a new user is picked.
			wndComboUser.setValue(userAttributesService.findById(existingItem.userMatch().id()).orElse(null));
		}

		/* Matches the group's own address, not its members. */
		final ComboBox<GroupAttributes> wndComboGroupAddress = new ComboBox<>("Group");
		wndComboGroupAddress.setWidthFull();
		wndComboGroupAddress.setItems(groupAttributesService.list());
		wndComboGroupAddress.setItemLabelGenerator(MessageRecipientConditionHandler::groupLabel);
		wndComboGroupAddress.setHelperText("Matches a message addressed to the list itself, not to one of its members");
		// Both group modes store their selection in groupMatch, so the stored mode decides which
		// of the two group combos gets prefilled; the other one starts empty.
		if (Objects.nonNull(existingItem) && existingItem.matchByType() == MatchByType.GROUP_ADDRESS
			  && Objects.nonNull(existingItem.groupMatch())) {
			wndComboGroupAddress.setValue(
				  groupAttributesService.findById(existingItem.groupMatch().id()).orElse(null));
		}

		final ComboBox<GroupAttributes> wndComboGroup = new ComboBox<>("Group");
		wndComboGroup.setWidthFull();
		wndComboGroup.setItems(groupAttributesService.list());
		wndComboGroup.setItemLabelGenerator(MessageRecipientConditionHandler::groupLabel);
		if (Objects.nonNull(existingItem) && existingItem.matchByType() == MatchByType.GROUP
			  && Objects.nonNull(existingItem.groupMatch())) {
			wndComboGroup.setValue(
				  groupAttributesService.findById(existingItem.groupMatch().id()).orElse(null));
		}

		final ComboBox<DomainAttributes> wndComboDomain = new ComboBox<>("Domain");
		wndComboDomain.setWidthFull();
		wndComboDomain.setItems(domainAttributesService.list());
		wndComboDomain.setItemLabelGenerator((final DomainAttributes item) -> item.name());
		// The domain is restored from domainMatch alone; saving fills only the active mode's match
		// field, so for other modes this field is null and the combo stays empty.
		if (Objects.nonNull(existingItem) && Objects.nonNull(existingItem.domainMatch())) {
			wndComboDomain.setValue(
				  domainAttributesService.findById(existingItem.domainMatch().id()).orElse(null));
		}

		final CheckboxGroup<ParticipantType> wndParticipantTypes = new CheckboxGroup<>();
		wndParticipantTypes.setLabel("Search in");
		wndParticipantTypes.setItems(RECIPIENT_KINDS);
		wndParticipantTypes.setItemLabelGenerator((final ParticipantType item) ->
			 MessageRecipientConditionItem.participantLabel(item));
		// A null or empty stored list falls back to To only, so a reopened condition never shows
		// the Search in tab with nothing ticked.
		final Set<ParticipantType> initialTypes;
		if (Objects.isNull(existingItem) || Objects.isNull(existingItem.participantTypes())
			  || existingItem.participantTypes().isEmpty()) {
			initialTypes = new HashSet<>(List.of(ParticipantType.TO));
		} else {
			// The stored list is copied into a new set before it becomes the group's value.
			initialTypes = new HashSet<>(existingItem.participantTypes());
		}
		wndParticipantTypes.setValue(initialTypes);

		final RadioButtonGroup<AnyOrAllType> wndRadioAnyOrAll = new RadioButtonGroup<>();
		wndRadioAnyOrAll.setLabel("Match when");
		wndRadioAnyOrAll.setItems(AnyOrAllType.values());
		wndRadioAnyOrAll.setItemLabelGenerator(MessageRecipientConditionHandler::anyOrAllLabel);
		// New conditions default to ANY, meaning at least one recipient has to match.
		wndRadioAnyOrAll.setValue(
			  (Objects.isNull(existingItem) || Objects.isNull(existingItem.anyOrAllType())) ? AnyOrAllType.ANY
				: existingItem.anyOrAllType());

		/* Show only the fields belonging to the chosen match-by mode. */
		final Runnable refreshVisibility = () -> {
			final MatchByType mode = wndRadioMatchBy.getValue();
			wndTextFieldEmail.setVisible(mode == MatchByType.EMAIL);
			wndRadioSearchPattern.setVisible(mode == MatchByType.EMAIL);
			wndComboUser.setVisible(mode == MatchByType.USER);
			wndComboGroup.setVisible(mode == MatchByType.GROUP);
			wndComboGroupAddress.setVisible(mode == MatchByType.GROUP_ADDRESS);
			wndComboDomain.setVisible(mode == MatchByType.DOMAIN);
		};
		// Runs once before the listener is added so the first render already matches the restored
		// mode; after that, each radio change shows and hides the fields again.
		refreshVisibility.run();
		wndRadioMatchBy.addValueChangeListener(e -> refreshVisibility.run());

		/* Whether alias addresses on accounts and groups also count as a match. */
		final Checkbox wndCheckboxAliases = new Checkbox("Match the alias addresses as well");
		// New conditions start with aliases enabled; an existing one keeps its stored choice.
		wndCheckboxAliases.setValue(Objects.isNull(existingItem) ? true : existingItem.matchAliases());

		final TabSheet wndTabSheet = new TabSheet();
		// Same zero min-width as in buildTab, so the tab sheet can also shrink with the dialog.
		wndTabSheet.setMinWidth("0");
		wndTabSheet.add("Match by", buildTab(wndRadioMatchBy, wndTextFieldEmail, wndRadioSearchPattern,
			  wndComboUser, wndComboGroupAddress, wndComboGroup, wndComboDomain));
		wndTabSheet.add("Search in", buildTab(wndParticipantTypes));
		wndTabSheet.add("Match when", buildTab(wndRadioAnyOrAll));
		wndTabSheet.add("Aliases", buildTab(wndCheckboxAliases, aliasesHint()));

		wndDialog.add(wndTabSheet);

		final Button wndButtonOk = new Button("OK");
		wndButtonOk.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		// Each failed check selects the tab of the faulty field, marks that field invalid and
		// returns, leaving the dialog open and onSave uncalled.
		wndButtonOk.addClickListener(e -> {
			// The selection is copied into a HashSet, which keeps no order, so the ordered list
			// below is rebuilt from RECIPIENT_KINDS: ticking Bcc and then To still saves [TO,
			// BCC].
			final HashSet<ParticipantType> selectedKinds = new HashSet<>(wndParticipantTypes.getValue());
			if (selectedKinds.isEmpty()) {
				wndTabSheet.setSelectedIndex(TAB_SEARCH_IN);
				wndParticipantTypes.setInvalid(true);
				wndParticipantTypes.setErrorMessage("Select at least one recipient field");
				return;
			}
			/* Keep the To/Cc/Bcc order of RECIPIENT_KINDS. */
			final List<ParticipantType> orderedKinds = RECIPIENT_KINDS.stream()
				  .filter(selectedKinds::contains).toList();
			final AnyOrAllType anyOrAll = wndRadioAnyOrAll.getValue();
			final MatchByType mode = wndRadioMatchBy.getValue();
			final MessageRecipientConditionItem newItem;
			// Each case fills only its own match slot; the constructor takes mode, email, pattern,
			// user, group and domain match, then recipient kinds, any/all and the alias flag, with
			// null in every unused slot.
			switch (mode) {
				case EMAIL -> {
					final String emailAddress = wndTextFieldEmail.getValue();
					if (Objects.isNull(emailAddress) || emailAddress.isBlank()) {
						wndTabSheet.setSelectedIndex(TAB_MATCH_BY);
						wndTextFieldEmail.setInvalid(true);
						wndTextFieldEmail.setErrorMessage("Email address is required");
						return;
					}
					// Surrounding whitespace is trimmed before saving, but a value made only of
					// spaces was already rejected as blank above.
					newItem = new MessageRecipientConditionItem(MatchByType.EMAIL, emailAddress.trim(),
						  wndRadioSearchPattern.getValue(), null, null, null, orderedKinds, anyOrAll,
						  wndCheckboxAliases.getValue());
				}
				case USER -> {
					final UserAttributes selectedUser = wndComboUser.getValue();
					if (Objects.isNull(selectedUser)) {
						wndTabSheet.setSelectedIndex(TAB_MATCH_BY);
						wndComboUser.setInvalid(true);
						wndComboUser.setErrorMessage("Select a user");
						return;
					}
					newItem = new MessageRecipientConditionItem(MatchByType.USER, null, null,
						  toUserMatch(selectedUser), null, null, orderedKinds, anyOrAll, wndCheckboxAliases.getValue());
				}
				case GROUP -> {
					final GroupAttributes selectedGroup = wndComboGroup.getValue();
					if (Objects.isNull(selectedGroup)) {
						wndTabSheet.setSelectedIndex(TAB_MATCH_BY);
						wndComboGroup.setInvalid(true);
						wndComboGroup.setErrorMessage("Select a group");
						return;
					}
					// GROUP and GROUP_ADDRESS store the same GroupMatch shape, so only the saved
					// matchByType tells the two modes apart.
					newItem = new MessageRecipientConditionItem(MatchByType.GROUP, null, null, null,
						  toGroupMatch(selectedGroup), null, orderedKinds, anyOrAll, wndCheckboxAliases.getValue());
				}
				case GROUP_ADDRESS -> {
					final GroupAttributes selectedGroup = wndComboGroupAddress.getValue();
					if (Objects.isNull(selectedGroup)) {
						wndTabSheet.setSelectedIndex(TAB_MATCH_BY);
						wndComboGroupAddress.setInvalid(true);
						wndComboGroupAddress.setErrorMessage("Select a group");
						return;
					}
					newItem = new MessageRecipientConditionItem(MatchByType.GROUP_ADDRESS, null, null, null,
						  toGroupMatch(selectedGroup), null, orderedKinds, anyOrAll, wndCheckboxAliases.getValue());
				}
				case DOMAIN -> {
					final DomainAttributes selectedDomain = wndComboDomain.getValue();
					if (Objects.isNull(selectedDomain)) {
						wndTabSheet.setSelectedIndex(TAB_MATCH_BY);
						wndComboDomain.setInvalid(true);
						wndComboDomain.setErrorMessage("Select a domain");
						return;
					}
					newItem = new MessageRecipientConditionItem(MatchByType.DOMAIN, null, null, null, null,
						  toDomainMatch(selectedDomain), orderedKinds, anyOrAll, wndCheckboxAliases.getValue());
				}
				// Any mode not covered above leaves the dialog open and saves nothing.
				default -> {
					return;
				}
			}
			// The callback receives the item before the dialog closes.
			onSave.accept(newItem);
			wndDialog.close();
		});

		// Cancel closes without calling onSave, so the existing condition stays unchanged.
		final Button wndButtonCancel = new Button("Cancel", e -> wndDialog.close());
		wndDialog.getFooter().add(wndButtonCancel, wndButtonOk);
		// The help link for the recipient condition page is attached before the dialog is opened.
		OnlineHelpLinks.addToDialog(wndDialog, rule, ZrRulePage.CONDITION_MESSAGE_RECIPIENT);
		wndDialog.open();
	}

	/** Muted hint shown under the alias checkbox. */
	private static Span aliasesHint() {
		// The two string parts join into one sentence; the space at the end of the first part
		// keeps the words apart.
		final Span wndHint = new Span(
			  "Applies when matching by user, group or group membership. Mail addressed "
				+ "to an alias of the selected account or list, or of a group member, then counts as a match.");
		// Each CSS variable carries a fallback value that the browser uses when the theme does not
		// define that variable.
		wndHint.getStyle()
			  .set("color", "var(--vaadin-text-color-secondary, #6b6b76)")
			  .set("font-size", "var(--vaadin-font-size-s, 0.875rem)");
		return wndHint;
	}

	/** A tab panel whose layout shrinks with the dialog instead of forcing a scroll. */
	private static VerticalLayout buildTab(final com.vaadin.flow.component.Component... components) {
		final VerticalLayout content = new VerticalLayout(components);
		// Padding and spacing are removed so tab content lines up with the tab headers.
		content.setPadding(false);
		content.setSpacing(false);
		/* A non-zero min-width makes flex children refuse cross-axis shrinking and overflow. */
		content.setMinWidth("0");
		return content;
	}

	/** Human-readable label for the match-by radio options. */
	private static String matchByLabel(final MatchByType type) {
		// A switch expression over an enum with no default branch compiles only when it covers
		// every constant, so a new MatchByType value must also get a label here.
		return switch (type) {
			case EMAIL -> "Email address";
			case USER -> "User";
			case GROUP -> "In Group";
			case GROUP_ADDRESS -> "Group";
			case DOMAIN -> "In Domain";
		};
	}

	/** Human-readable label for the evaluation mode radio options. */
	private static String anyOrAllLabel(final AnyOrAllType type) {
		// Like matchByLabel, this must cover every AnyOrAllType constant or it will not compile.
		return switch (type) {
			case ANY -> "At least one recipient matches";
			case ALL -> "All recipients match";
		};
	}

	/** Combo label for a user: display name, with the address in angle brackets. */
	private static String userLabel(final UserAttributes user) {
		// A non-blank display name wins; otherwise first and last name are joined with a space and
		// trimmed, so a first name "Sam" with a null last name becomes "Sam ", then "Sam".
		final String display = !Objects.isNull(user.displayName()) && !user.displayName().isBlank() ?
			 user.displayName()
			 : trim((Objects.isNull(user.firstName()) ? "" : user.firstName()) + " "
				  + (Objects.isNull(user.lastName()) ? "" : user.lastName()));
		final String email = Objects.isNull(user.email()) ? "" : user.email();
		// When no name is available, only the email is shown, which is the empty string if the
		// email is also null.
		if (display.isBlank()) {
			return email;
		}
		// With a name and an email E the label is "Sam <E>"; with a name and no email it is just
		// "Sam".
		return display + (email.isBlank() ? "" : " <" + email + ">");
	}

	/** Combo label for a group: name, with the delivery address in angle brackets. */
	private static String groupLabel(final GroupAttributes group) {
		// Null name and email become empty strings, so a group with neither gets an empty label
		// instead of throwing.
		final String name = Objects.isNull(group.name()) ? "" : group.name();
		final String email = Objects.isNull(group.email()) ? "" : group.email();
		if (name.isBlank()) {
			return email;
		}
		return name + (email.isBlank() ? "" : " <" + email + ">");
	}

	private static UserMatch toUserMatch(final UserAttributes user) {
		// The id is what openDialog later passes to findById; a null email or display name is
		// stored as an empty string.
		return new UserMatch(user.id(), Objects.isNull(user.email()) ? "" : user.email(),
			  Objects.isNull(user.displayName()) ? "" : user.displayName());
	}

	private static GroupMatch toGroupMatch(final GroupAttributes group) {
		// Stores the group's id, email and name, with nulls turned into empty strings; both group
		// modes use this.
		return new GroupMatch(group.id(), Objects.isNull(group.email()) ? "" : group.email(),
			  Objects.isNull(group.name()) ? "" : group.name());
	}

	private static DomainMatch toDomainMatch(final DomainAttributes domain) {
		// Stores the domain id and name, turning a null name into an empty string.
		return new DomainMatch(domain.id(), Objects.isNull(domain.name()) ? "" : domain.name());
	}

	private static String trim(final String value) {
		// Null-safe trim used by userLabel, turning null into an empty string.
		return Objects.isNull(value) ? "" : value.trim();
	}
}
