package msh.zr.web.views.policyrules.actions;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.action.iface.IActionDesc;
import msh.zr.store.rules.actions.PolicyRuleActionData;
import msh.zr.store.rules.actions.PolicyRuleActionType;

/**
 * Contract for handling one {@link PolicyRuleActionType}. One implementation
 * per action type.
 *
 * <p>Each implementation owns everything specific to its action type:
 * <ul>
 *   <li>loading, storage and cleanup of the per action type details —
 *   {@link #load(String)} / {@link #save(String, PolicyRuleActionData)} /
 *   {@link #deleteAll(java.util.Collection)} / {@link #deleteAll()};</li>
 *   <li>the entry dialog —
 *   {@link #openDialog(PolicyRuleActionData, java.util.function.Consumer)} /
 *   {@link #menuLabel()};</li>
 *   <li>the description MilterLib is built from — {@link #toMilterDesc(PolicyRuleActionData)}.</li>
 * </ul>
 */
public interface PolicyRuleActionHandler {

	/**
	 * @return action type of the entries this handler manages
	 */
	PolicyRuleActionType actionType();

	/**
	 * @return label of the menu item adding this action type
	 */
	String menuLabel();

	/**
	 * Loads the typed data of a persisted action.
	 *
	 * @return typed action data
	 */
	PolicyRuleActionData load(String actionId);

	/**
	 * Persists the typed data of an action.
	 *
	 * @param actionId identifier of the action entry
	 * @param data     typed action data
	 */
	void save(String actionId, PolicyRuleActionData data);

	/**
	 * Removes the persisted details of the given actions.
	 *
	 * @param actionIds identifiers of the deleted action entries
	 */
	void deleteAll(Collection<String> actionIds);

	/**
	 * Removes every persisted detail of this action type.
	 */
	void deleteAll();

	/**
	 * Opens the entry dialog. Add mode when {@code existing} is {@code null}, edit
	 * mode otherwise.
	 *
	 * @param onSave receives the saved data
	 */
	void openDialog(PolicyRuleActionData existing, Consumer<PolicyRuleActionData> onSave);

	/**
	 * @param data loaded action data (any type matching {@link #actionType()})
	 * @return display name for the action row
	 */
	default String displayName(final PolicyRuleActionData data) {
		// Without loaded data, the row falls back to the action type's label.
		return Objects.isNull(data) ? actionType().getLabel() : data.getDisplayName();
	}

	/**
	 * Builds the MilterLib action description for the given action data.
	 *
	 * @param data loaded action data (any type matching {@link #actionType()})
	 * @return action description, or {@code null} when {@code data} is {@code null}
	 */
	default IActionDesc toMilterDesc(final PolicyRuleActionData data) {
		// A null data gives a null description, so callers must handle a missing description.
		return Objects.isNull(data) ? null : data.toMilterDesc();
	}
}
