/*
 * Getters of an attachment size condition: a size with its unit, a comparison, and any-or-all.
 */
package msh.app.lib.req.desc.iface;

import msh.app.lib.AnyOrAllType;
import msh.app.lib.ComparisonType;
import msh.app.lib.SizeUnit;
import msh.app.lib.req.iface.IReqDesc;

public interface IAttachSizeReqDesc extends IReqDesc
{

  AnyOrAllType getAnyOrAllType();

  long getSize();

  SizeUnit getSizeUnit();

  ComparisonType getCompareType();

}
