package msh.app.lib.req.desc;

import java.io.Serial;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.ComparisonType;
import msh.app.lib.ParticipantType;
import msh.app.lib.req.desc.iface.IMessageRecipientsCountReqDesc;

/**
 * Met when the number of recipients in the chosen fields compares to the count as the comparison
 * says.
 */
@Getter
@AllArgsConstructor
public class MessageRecipientsCountReqDesc implements IMessageRecipientsCountReqDesc {

	@Serial
	private static final long serialVersionUID = 9051372864410293658L;

	private final List<ParticipantType> participantTypes;

	private final ComparisonType compareType;

	private final int count;

	@Override
	public IMessageRecipientsCountReqDesc clone() throws CloneNotSupportedException {
		return (IMessageRecipientsCountReqDesc) super.clone();
	}
}
