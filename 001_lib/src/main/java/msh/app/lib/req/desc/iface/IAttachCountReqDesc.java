/*
 * Getters only: a number of attachments and how it is compared.
 */
package msh.app.lib.req.desc.iface;

import msh.app.lib.ComparisonType;
import msh.app.lib.req.iface.IReqDesc;

public interface IAttachCountReqDesc extends IReqDesc
{

  int getCount();

  ComparisonType getCompareType();

}
