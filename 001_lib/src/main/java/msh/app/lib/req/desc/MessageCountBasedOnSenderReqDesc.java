package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.ComparisonType;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.IntervalUnitType;

/**
 * Met when the number of messages from a matching sender within one interval compares to the
 * count as the comparison says.
 */
@Getter
@AllArgsConstructor
public class MessageCountBasedOnSenderReqDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 2597408136651278013L;

	private final ComparisonType compareType;

	private final int messageCount;

	private final IntervalUnitType intervalUnit;

	private final MessageSenderReqDesc sender;

	@Override
	public MessageCountBasedOnSenderReqDesc clone() throws CloneNotSupportedException {
		return (MessageCountBasedOnSenderReqDesc) super.clone();
	}
}
