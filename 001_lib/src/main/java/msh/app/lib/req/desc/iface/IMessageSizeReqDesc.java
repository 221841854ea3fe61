/*
 * Getters of a message size condition: an amount, its unit, and the comparison.
 */
package msh.app.lib.req.desc.iface;

import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.iface.IReqDesc;

public interface IMessageSizeReqDesc extends IReqDesc
{

  long getValue();

  SizeUnit getSizeUnit();

  ComparisonType getCompareType();

}
