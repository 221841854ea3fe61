package msh.app.lib.req.desc.iface;

import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public interface IAttachNameReqDesc extends IReqDesc
{

  /**
   * One pattern, or several separated by ";".
   */
  String getName();

  SearchPatternType getSearchPattern();

}
