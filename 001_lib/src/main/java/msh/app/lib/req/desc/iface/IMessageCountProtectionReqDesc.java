package msh.app.lib.req.desc.iface;

import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.IntervalUnitType;

public interface IMessageCountProtectionReqDesc extends IReqDesc
{

  boolean isActive();

  /**
   * At most this many messages per getIntervalValue() times getPer().
   */
  int getMaxValue();

  int getIntervalValue();

  IntervalUnitType getPer();

}
