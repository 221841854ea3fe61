package msh.app.lib.req.desc;

import java.io.Serial;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.ComparisonType;
import msh.app.lib.req.iface.IReqDesc;
import msh.lib.base.IntervalUnitType;

/**
 * Met when the number of messages to a matching recipient within one interval compares to the
 * count as the comparison says.
 */
@Getter
@AllArgsConstructor
public class MessageCountBasedOnRecipientReqDesc implements IReqDesc {

	@Serial
	private static final long serialVersionUID = 8826130497554127360L;

	private final ComparisonType compareType;

	private final int messageCount;

	private final IntervalUnitType intervalUnit;

	private final MessageRecipientReqDesc recipient;

	@Override
	public MessageCountBasedOnRecipientReqDesc clone() throws CloneNotSupportedException {
		return (MessageCountBasedOnRecipientReqDesc) super.clone();
	}
}
