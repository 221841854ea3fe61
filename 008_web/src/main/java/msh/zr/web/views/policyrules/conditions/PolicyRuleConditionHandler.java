/*
 * Defines the contract that each kind of policy rule condition implements. Each kind gives its
 * type and menu label, loads and saves its data by details key, deletes by key or all at once, and
 * opens an edit dialog that returns results through a callback.
 */
package msh.zr.web.views.policyrules.conditions;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;

import msh.app.lib.req.iface.IReqDesc;
import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;
import msh.zr.web.help.ZrRuleDocs;

public interface PolicyRuleConditionHandler {

  PolicyRuleConditionType conditionType();

  String menuLabel();

  PolicyRuleConditionData load(String detailsKey);

  void save(String detailsKey, PolicyRuleConditionData item);

  void deleteAll(Collection<String> detailsKeys);

  void deleteAll();

  void openDialog(ZrRuleDocs rule, PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave);

  /**
   * A null item gives null instead of throwing; otherwise the call goes to the item's own
   * conversion.
   */
  default IReqDesc toMilterDesc(PolicyRuleConditionData item) {
    return Objects.isNull(item) ? null : item.toMilterDesc();
  }
}
