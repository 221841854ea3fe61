package msh.app.lib.req.desc.iface;

import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.SearchPatternType;

public interface IAttachTypeReqDesc extends IReqDesc
{

  /**
   * One content type pattern, or several separated by ";".
   */
  String getType();

  SearchPatternType getSearchPattern();

}
