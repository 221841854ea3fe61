/*
 * Field-less condition whose display label is fixed and whose request descriptor is a new
 * AllMessagesReqDesc on each call. The empty JsonCreator constructor lets Jackson build it from a
 * JSON object with no properties.
 */
package msh.zr.store.rules.conditions;

import com.fasterxml.jackson.annotation.JsonCreator;

import msh.app.lib.req.desc.AllMessagesReqDesc;
import msh.app.lib.req.iface.IReqDesc;

public record AllMessagesConditionItem() implements PolicyRuleConditionData {

    @JsonCreator
    public AllMessagesConditionItem {
    }

    @Override
    public String getDisplayName() {
        return "All messages";
    }

    @Override
    public IReqDesc toMilterDesc() {
        return new AllMessagesReqDesc();
    }

}
