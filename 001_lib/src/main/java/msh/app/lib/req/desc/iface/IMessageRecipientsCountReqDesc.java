/*
 * Getters only: the address fields counted, the comparison, and the number compared against.
 */
package msh.app.lib.req.desc.iface;

import java.util.List;

import msh.app.lib.ComparisonType;
import msh.app.lib.ParticipantType;
import msh.app.lib.req.iface.IReqDesc;

public interface IMessageRecipientsCountReqDesc extends IReqDesc
{

  /**
   * The address fields whose recipients are counted.
   */
  List<ParticipantType> getParticipantTypes();

  ComparisonType getCompareType();

  /**
   * The number the recipient count is compared with.
   */
  int getCount();

}
