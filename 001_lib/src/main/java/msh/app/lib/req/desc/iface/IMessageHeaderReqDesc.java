/*
 * Getters of a header condition: header name, value, match pattern type and condition kind.
 */
package msh.app.lib.req.desc.iface;

import msh.app.lib.HeaderConditionType;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public interface IMessageHeaderReqDesc extends IReqDesc
{

  HeaderConditionType getType();

  SearchPatternType getSearchPattern();

  String getName();

  String getValue();

}
